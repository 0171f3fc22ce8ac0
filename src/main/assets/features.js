// What the page lets the user do: the event and task forms, the done mark, saving, and settings.
function find(list, id) { return (list || []).filter(function (x) { return x.id === id; })[0] || null; }
function copy(value) { return JSON.parse(JSON.stringify(value)); }
function newId(prefix) { return prefix + Date.now().toString(36); }
function plan(data) {
  data.plans = data.plans || {};
  return data.plans[state.date] || (data.plans[state.date] = { start: 540, tasks: [] });
}

function openFromLaunch(launch) {
  var now = new Date();
  switch (launch.action) {
    case "ADD_EVENT": return eventForm(null);
    case "OPEN_EVENT": return eventForm(find(state.data.events, launch.eventId));
    case "ADD_DAY_TASK": return taskForm(null, launch.start);
    case "OPEN_TASK": return taskForm(find(plan(copy(state.data)).tasks, launch.taskId), launch.start);
    case "START_LIVE": return taskForm(null, now.getHours() * 60 + now.getMinutes());
  }
}

function closeForms() {
  el("event-form").hidden = true;
  el("task-form").hidden = true;
  el("message").textContent = "";
}

function eventForm(event) {
  var form = el("event-form"), f = form.elements;
  f.category.innerHTML = "";
  state.data.categories.forEach(function (c) { f.category.add(new Option(icon(c) + " " + c.name, c.id)); });
  f.title.value = event ? event.title : "";
  f.time.value = event ? clock(event.hour * 60 + event.minute) : "09:00";
  f.duration.value = event ? event.duration : 60;
  if (event) f.category.value = event.categoryId;
  el("message").textContent = "";
  form.onsubmit = function (e) {
    e.preventDefault();
    var data = copy(state.data), time = f.time.value.split(":");
    var saved = (event && find(data.events, event.id)) || { id: newId("e"), date: state.date, repeat: "none", alarm: -1, weekdays: [] };
    if (!event) data.events.push(saved);
    saved.title = f.title.value;
    saved.hour = parseInt(time[0], 10);
    saved.minute = parseInt(time[1], 10);
    saved.duration = parseInt(f.duration.value, 10);
    saved.categoryId = f.category.value;
    save(data);
  };
  form.hidden = false;
}

// A new task starts at start (minutes) when one is given; an edited task keeps its own.
function taskForm(task, start) {
  var form = el("task-form"), f = form.elements;
  f.title.value = task ? task.title : "";
  f.duration.value = task ? task.duration : 30;
  el("message").textContent = "";
  form.onsubmit = function (e) {
    e.preventDefault();
    var data = copy(state.data), day = plan(data);
    var saved = (task && find(day.tasks, task.id)) || { id: newId("t"), done: false };
    if (!task) {
      if (start >= 0 && !day.tasks.length) day.start = start;
      if (start >= 0) saved.start = start;
      day.tasks.push(saved);
    }
    saved.title = f.title.value;
    saved.duration = parseInt(f.duration.value, 10);
    save(data);
  };
  form.hidden = false;
}

// Store refuses a bad or stale save with its own message, shown in place.
function save(data) {
  try {
    call("save", JSON.stringify(data));
    closeForms();
    render();
  } catch (error) {
    el("message").textContent = error.message;
  }
}

function toggle(taskId) {
  try {
    call("toggle", state.date, taskId);
    render();
  } catch (error) {
    el("message").textContent = error.message;
  }
}

function showStatus() {
  var status = JSON.parse(app.updateStatus());
  el("status").textContent = "화면 v" + status.version + " · 앱 " + status.nativeVersion + " · " + status.message;
}

function wireControls() {
  el("add-event").onclick = function () { eventForm(null); };
  el("add-task").onclick = function () { taskForm(null, -1); };
  el("refresh-holidays").onclick = function () {
    app.refreshHolidays(parseInt(state.date.slice(0, 4), 10));
    render();
  };
  el("check-update").onclick = function () {
    app.checkUpdate();
    el("status").textContent = "확인 중";
  };
  Array.prototype.forEach.call(document.querySelectorAll(".cancel"), function (b) { b.onclick = closeForms; });
}

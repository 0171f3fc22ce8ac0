// The page's core: the bridge to the app, the shown date and its timeline.
var state = { launch: {}, date: null, data: null };

function el(id) { return document.getElementById(id); }
function pad(n) { return (n < 10 ? "0" : "") + n; }
function clock(minutes) { return pad(Math.floor(minutes / 60) % 24) + ":" + pad(minutes % 60); }
function today() {
  var now = new Date();
  return now.getFullYear() + "-" + pad(now.getMonth() + 1) + "-" + pad(now.getDate());
}

// Each bridge call answers {"value": …} or {"error": message}.
function call(name) {
  var answer = JSON.parse(app[name].apply(app, Array.prototype.slice.call(arguments, 1)));
  if (answer.error !== undefined) throw new Error(answer.error);
  return answer.value;
}

function render() {
  state.data = call("data");
  el("day").textContent = state.date;
  var year = JSON.parse(app.holidays())[state.date.slice(0, 4)];
  var names = year && year.dates[state.date];
  el("holiday").textContent = names ? names.join(" · ") : "";
  var list = el("timeline");
  list.innerHTML = "";
  call("timeline", state.date).forEach(function (block) { list.appendChild(row(block)); });
  showStatus();
}

function row(block) {
  var item = block.item, li = document.createElement("li");
  li.className = block.fixed ? "fixed" : item.done ? "done" : "";
  var category = block.fixed ? state.data.categories.filter(function (c) { return c.id === item.categoryId; })[0] : null;
  li.innerHTML = '<span class="time"></span><span class="icon"></span><span class="title"></span>';
  li.querySelector(".time").textContent = item.allDay ? "종일" : clock(block.start);
  li.querySelector(".icon").textContent = block.fixed ? icon(category) : item.done ? "☑" : "○";
  li.querySelector(".title").textContent = item.userTitle || item.title;
  if (!block.fixed) {
    li.querySelector(".icon").onclick = function (e) { e.stopPropagation(); toggle(item.id); };
  }
  li.onclick = function () { block.fixed ? eventForm(item) : taskForm(item, -1); };
  return li;
}

// A calendar that Store refuses shows its message; the page still reports ready.
function onLaunch() {
  try {
    state.launch = call("launch");
    state.date = state.launch.date || today();
    closeForms();
    render();
    openFromLaunch(state.launch);
  } catch (error) {
    el("message").textContent = error.message;
  }
}

window.onStatus = render;
wireControls();
onLaunch();
app.ready();

// The category icons: one symbol per icon id that the widget knows, or the category's own emoji.
var ICONS = {
  exercise: "🏃", meeting: "👥", meal: "🍚", shower: "🚿", shopping: "🛒", health: "💊",
  travel: "✈️", study: "📖", work: "💼", home: "🏠", music: "🎵", personal: "🙂",
  car: "🚗", star: "⭐", coffee: "☕", camera: "📷", gift: "🎁", heart: "❤️",
  wallet: "👛", users: "👪", beauty: "💄", game: "🎮", sleep: "😴", pet: "🐾"
};

// A category without an icon takes one by its name, as the widget does; an unknown icon is work's.
var NAMED = [["운동", "exercise"], ["미팅", "meeting"], ["식사", "meal"], ["병원", "health"], ["개인", "personal"]];
function named(name) {
  var match = NAMED.filter(function (n) { return (name || "").indexOf(n[0]) >= 0; })[0];
  return match ? match[1] : "star";
}

function icon(category) {
  return (category && (category.emoji || ICONS[category.icon || named(category.name)])) || ICONS.work;
}

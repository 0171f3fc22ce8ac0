// The category icons: one symbol per icon id that the widget knows, or the category's own emoji.
var ICONS = {
  exercise: "🏃", meeting: "👥", meal: "🍚", shower: "🚿", shopping: "🛒", health: "💊",
  travel: "✈️", study: "📖", work: "💼", home: "🏠", music: "🎵", personal: "🙂",
  car: "🚗", star: "⭐", coffee: "☕", camera: "📷", gift: "🎁", heart: "❤️",
  wallet: "👛", users: "👪", beauty: "💄", game: "🎮", sleep: "😴", pet: "🐾"
};

function icon(category) {
  return (category && (category.emoji || ICONS[category.icon] || ICONS[category.id])) || ICONS.work;
}

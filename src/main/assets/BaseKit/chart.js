// Draws the chart that BKChartView configures: initialize(type, {labels, datasets}, options).
// A plain bar chart (a line through the points for type "line") of each dataset on the page's canvas.
function initialize(type, data, options) {
  var canvas = document.getElementById('chart');
  var ratio = window.devicePixelRatio || 1;
  canvas.width = canvas.clientWidth * ratio;
  canvas.height = canvas.clientHeight * ratio;
  var g = canvas.getContext('2d');
  g.scale(ratio, ratio);
  var w = canvas.clientWidth, h = canvas.clientHeight, top = 20, bottom = h - 18;
  var labels = data.labels || [], sets = data.datasets || [];
  var max = 0;
  sets.forEach(function (set) { (set.data || []).forEach(function (v) { max = Math.max(max, v || 0); }); });
  max = max || 1;
  g.font = '11px sans-serif';
  g.fillStyle = '#202020';
  if (options && options.title) g.fillText(options.title, 4, 12);
  var n = Math.max(labels.length, 1), slot = w / n;
  labels.forEach(function (label, i) { g.fillText(label, i * slot + 2, h - 4); });
  sets.forEach(function (set, s) {
    g.fillStyle = g.strokeStyle = set.backgroundColor || '#1e5ac8';
    var bar = slot / (sets.length + 1);
    g.beginPath();
    (set.data || []).forEach(function (v, i) {
      var y = bottom - (bottom - top) * (v || 0) / max;
      if (type === 'line') { i ? g.lineTo(i * slot + slot / 2, y) : g.moveTo(i * slot + slot / 2, y); }
      else g.fillRect(i * slot + bar * (s + 0.5), y, bar, bottom - y);
    });
    if (type === 'line') g.stroke();
  });
}

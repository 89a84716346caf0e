// Finds printers and prints through the app's bridge, window.ReceiptPrinter, which answers by
// calling window.receiptFound and window.receiptPrinted.
var WIDTH = 384, LINE = 24;
function $(id) { return document.getElementById(id); }
function say(words) { $("status").textContent = words; }

$("find").onclick = function () {
  say("Looking for printers…");
  ReceiptPrinter.find();
};

window.receiptFound = function (list) {
  var found = list ? list.split(",") : [];
  $("found").innerHTML = "";
  found.forEach(function (address) {
    var option = document.createElement("option");
    option.value = address;
    $("found").appendChild(option);
  });
  if (found.length) $("address").value = found[0];
  say(found.length ? found.length + " printer(s) answered." : "No printer answered.");
};

window.receiptPrinted = function (ok, words) { say(words); };

// Breaks the text into lines no wider than the paper.
function wrap(context, text) {
  var lines = [];
  text.split("\n").forEach(function (paragraph) {
    var line = "";
    paragraph.split(" ").forEach(function (word) {
      var next = line ? line + " " + word : word;
      if (line && context.measureText(next).width > WIDTH) { lines.push(line); line = word; }
      else line = next;
    });
    lines.push(line);
  });
  return lines;
}

// ESC/POS: ESC @, then GS v 0 with the raster rows (a set bit is a black dot), feeds and a cut.
function raster(canvas) {
  var height = canvas.height, rowBytes = WIDTH / 8;
  var pixels = canvas.getContext("2d").getImageData(0, 0, WIDTH, height).data;
  var bytes = [0x1b, 0x40, 0x1d, 0x76, 0x30, 0, rowBytes & 255, rowBytes >> 8, height & 255, height >> 8];
  for (var y = 0; y < height; y++)
    for (var x = 0; x < WIDTH; x += 8) {
      var b = 0;
      for (var bit = 0; bit < 8; bit++) {
        var i = (y * WIDTH + x + bit) * 4;
        if (pixels[i] + pixels[i + 1] + pixels[i + 2] < 384) b |= 0x80 >> bit;
      }
      bytes.push(b);
    }
  return bytes.concat([10, 10, 10, 0x1d, 0x56, 66, 0]);
}

$("print").onclick = function () {
  var canvas = document.createElement("canvas"), context = canvas.getContext("2d");
  var font = "20px monospace";
  context.font = font;
  var lines = wrap(context, $("text").value);
  canvas.width = WIDTH;
  canvas.height = lines.length * LINE;
  context.fillStyle = "#fff";
  context.fillRect(0, 0, WIDTH, canvas.height);
  context.fillStyle = "#000";
  context.font = font;
  context.textBaseline = "top";
  lines.forEach(function (line, n) { context.fillText(line, 0, n * LINE + 2); });
  var binary = "";
  raster(canvas).forEach(function (b) { binary += String.fromCharCode(b); });
  say("Printing…");
  ReceiptPrinter.print(btoa(binary), $("address").value);
};

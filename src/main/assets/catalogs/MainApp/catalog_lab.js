// The lab page's script: it serves what the runtime computes on a local HTTP server, and shows
// on the page that it is ready.
var server = require('http-server');

function onLoad() {
    server.start(8897, answer).then(function (address) {
        view.object('status').property({ text: 'Serving on port ' + address[1] });
    });
}

function answer(request, respond) {
    var text = request.params.text || '';
    storage.value('last-text', text);
    storage.synchronize();
    respond({
        'content-type': 'application/json',
        body: JSON.stringify({
            base64: encode('base64', text),
            md5: encode('hex', hash('md5', text)),
            sha256: encode('hex', hash('sha256', text)),
            os: device('os'),
            documents: directory('document'),
            last: storage.value('last-text'),
            model: controller.value('device-model'),
            page: $env['SUBCATALOG'] || null
        })
    });
}

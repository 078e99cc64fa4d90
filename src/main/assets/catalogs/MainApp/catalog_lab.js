// The lab page's script (catalog_lab.sbml). It answers on a local HTTP server with what the
// runtime and its modules compute, and its button saves a note, sorts the bookcase by title and
// shows the note on the page with the number of books in the bookcase.
var server = require('http-server');

function onLoad() {
    server.start(8897, answer).then(function (address) {
        show('Serving on port ' + address[1]);
    });
}

function show(text) {
    view.object('status').property({ text: text });
}

function reply(respond, value) {
    respond({ 'content-type': 'application/json', body: JSON.stringify(value) });
}

function answer(request, respond) {
    var params = request.params;
    if (params.say) {
        var speech = require('text-to-speech');
        speech.language('en');
        speech.speak(params.say, false);
        reply(respond, { spoken: params.say });
    } else if (params.listen) {
        listen(params.listen, function (matches) {
            storage.value('heard', matches ? matches[0] : '');
        });
        reply(respond, { listening: params.listen });
    } else if (params.ipfs) {
        var gateway = require('ipfs-gateway');
        write('document', 'lab/ipfs.txt', params.ipfs).then(function (path) {
            return gateway.bind('/ip4/127.0.0.1/tcp/5001').then(function () {
                return gateway.add(path);
            });
        }).then(function (hash) {
            reply(respond, { hash: hash });
        }, function () {
            reply(respond, { hash: null });
        });
    } else {
        var text = params.text || '';
        storage.value('last-text', text);
        reply(respond, {
            base64: encode('base64', text),
            md5: encode('hex', hash('md5', text)),
            sha256: encode('hex', hash('sha256', text)),
            os: device('os'),
            documents: directory('document'),
            last: storage.value('last-text'),
            heard: storage.value('heard') || null,
            tensorflow: typeof require('tensorflow').load
        });
    }
}

function saveNote(params) {
    write('document', 'lab/note.txt', 'Note from ' + controller.value('device-model')).then(function () {
        return read('document', 'lab/note.txt');
    }).then(function (contents) {
        var bookcase = controller.bookcase();
        bookcase.sort('title', true);
        show(bookcase.count() + ' books. ' + contents);
    });
}

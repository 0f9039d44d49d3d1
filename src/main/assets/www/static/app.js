// Веб-интерфейс лампы: приложение задаёт window.androidApiBase и вызывает androidSetDevice и showPage
window.androidSetDevice = function (ip, count) {
    document.getElementById('device').textContent = 'Лампа: ' + ip;
};

function apiGet(path, show) {
    fetch(window.androidApiBase + path).then(function (r) { return r.text(); }).then(show);
}

var pages = {
    dashboard: function (page) {
        page.innerHTML = '<h2>Панель управления</h2><p>Прошивка: <span id="version"></span></p>' +
            '<p>Настройки: <span id="config"></span></p>';
        apiGet('/version', function (text) {
            document.getElementById('version').textContent = JSON.parse(text).version;
        });
        apiGet('/config', function (text) {
            document.getElementById('config').textContent = text;
        });
    }
};

window.showPage = function (name) {
    pages[name](document.getElementById('page'));
};

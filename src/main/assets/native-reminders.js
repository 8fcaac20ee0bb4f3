// Evaluated by MainActivity on every finished trusted CRM page. It adds one link to
// ba-native://reminders, so a tap is a main-frame navigation with a user gesture that the app
// turns into the reminders screen. Evaluated again on the same page, it adds nothing.
(function () {
    if (document.getElementById('ba-native-reminders')) return;
    var link = document.createElement('a');
    link.id = 'ba-native-reminders';
    link.href = 'ba-native://reminders';
    link.setAttribute('style', 'position:fixed;right:16px;bottom:16px;z-index:2147483647;display:flex;align-items:center;padding:6px 14px 6px 6px;border-radius:24px;background:#111C25;border:1px solid #34434E;color:#EFF3F6;font:600 15px sans-serif;text-decoration:none');
    var icon = document.createElement('img');
    icon.src = '__REMINDER_ICON__';
    icon.alt = '';
    icon.setAttribute('style', 'width:32px;height:32px;margin-right:8px');
    link.appendChild(icon);
    link.appendChild(document.createTextNode('Напоминания'));
    (document.body || document.documentElement).appendChild(link);
})();

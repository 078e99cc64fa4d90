// Script of the MainApp page.

// First launch ("script-when-first-open"): reports where the app was installed from, the install
// referrer, or "none" when the store gave none.
function didFirstOpen(params) {
    controller.action("analytics", { "event": 'category=install,action=referrer,label="' + (params.referrer || "none") + '"' });
}

window.boladaPosCanUpdate = function () { return !window.boladaSaleOpen; };
window.boladaPosCanAutoUpdate = function () { return !window.boladaSaleOpen; };

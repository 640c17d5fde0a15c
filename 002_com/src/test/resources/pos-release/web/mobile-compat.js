window.boladaSaleOpen = false;

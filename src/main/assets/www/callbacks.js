/*
 * RM.CallbackRegistry, numbered one-shot callbacks shared by the survey pages and the report pages:
 * the page registers a function, passes its id to the bridge and the native side answers with
 * RM.CallbackRegistry.execute(id, args...).
 */
var RM = {
    CallbackRegistry: {
        nextId: 1,
        callbacks: {},
        register: function (fn) {
            var id = this.nextId++;
            this.callbacks[id] = fn;
            return id;
        },
        execute: function (id) {
            var fn = this.callbacks[id];
            delete this.callbacks[id];
            if (fn) {
                fn.apply(null, Array.prototype.slice.call(arguments, 1));
            }
        }
    }
};

// Skip and trigger rules run by surveys. None are bundled; a sync replaces this file and its
// manifest with the server's rules when the server's manifest differs.
var SkipsAndTriggers2Execute = {
	skips: [],
	triggers: []
};

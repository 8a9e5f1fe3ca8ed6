/* rules script held by the stand-in server, version 2026.12.01 */
var SkipsAndTriggersVersion = "2026.12.01";

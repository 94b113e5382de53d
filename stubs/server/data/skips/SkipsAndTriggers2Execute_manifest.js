{
  "manifest": "SkipsAndTriggers2Execute_manifest.js",
  "version": "2"
}

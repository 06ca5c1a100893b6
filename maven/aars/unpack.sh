#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies brought into <target>/deps: its res/ and manifest go to
# <target>/unpacked/<name>/ for aapt, and every classes.jar together with the plain jars is merged
# into <target>/androidx-all.jar, the system-scoped jar the app compiles and tests against.
set -euo pipefail
target=$1
[ -f "$target/androidx-all.jar" ] && [ -z "$(find "$target/deps" -newer "$target/androidx-all.jar")" ] && exit 0
rm -rf "$target/unpacked" "$target/merge"; mkdir -p "$target/unpacked" "$target/merge"
for f in "$target"/deps/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.aar)
      mkdir -p "$target/unpacked/$name"
      (cd "$target/unpacked/$name" && unzip -qo "$f" 'res/*' AndroidManifest.xml classes.jar 2>/dev/null || true)
      [ -f "$target/unpacked/$name/classes.jar" ] && (cd "$target/merge" && unzip -qo "$target/unpacked/$name/classes.jar" -x "META-INF/*" 2>/dev/null || true) ;;
    *.jar)
      (cd "$target/merge" && unzip -qo "$f" -x "META-INF/*" 2>/dev/null || true) ;;
  esac
done
rm -f "$target/androidx-all.jar"
(cd "$target/merge" && jar cf "$target/androidx-all.jar" .)

#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies brought into <target>/deps: its res/ and manifest go to
# <target>/unpacked/<name>/ for aapt, and every classes.jar together with the plain jars is merged
# into <target>/androidx-all.jar, the system-scoped jar the app compiles and tests against; the
# test runner's own AARs (monitor, espresso-idling-resource) go into <target>/androidx-test.jar.
set -euo pipefail
target=$1
[ -f "$target/androidx-test.jar" ] && [ -z "$(find "$target/deps" -newer "$target/androidx-test.jar")" ] && exit 0
rm -rf "$target/unpacked" "$target/merge" "$target/merge-test"; mkdir -p "$target/unpacked" "$target/merge" "$target/merge-test"
for f in "$target"/deps/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$name" in monitor-*|espresso-*) merge=$target/merge-test; mkdir -p "$target/test-aars/$name"; dir=$target/test-aars/$name ;;
                  *) merge=$target/merge; dir=$target/unpacked/$name ;; esac
  case "$f" in
    *.aar)
      mkdir -p "$dir"
      (cd "$dir" && unzip -qo "$f" 'res/*' AndroidManifest.xml classes.jar 2>/dev/null || true)
      [ -f "$dir/classes.jar" ] && (cd "$merge" && unzip -qo "$dir/classes.jar" -x "META-INF/*" 2>/dev/null || true) ;;
    *.jar)
      (cd "$merge" && unzip -qo "$f" -x "META-INF/*" 2>/dev/null || true) ;;
  esac
done
rm -f "$target/androidx-all.jar" "$target/androidx-test.jar"
(cd "$target/merge" && jar cf "$target/androidx-all.jar" .)
(cd "$target/merge-test" && jar cf "$target/androidx-test.jar" .)

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, and compiles and links the app's and the
# libraries' resources with Debian's aapt2 against framework-res.apk. The app's R stays
# src/main/java/com/example/myapplication/R.java: its ids are given to aapt2 as stable ids, and
# the build fails where aapt2 gives a resource another id.
set -euo pipefail
FRAMEWORK="$1"
cd "$(dirname "$0")/.."
T=target
APP_R=src/main/java/com/example/myapplication/R.java
rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

packages=()
flats=()
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local dir="$T/aar/$name"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
  echo "$dir"
}
for aar in "$T"/aars/main/*.aar; do
  dir=$(unpack "$aar" "$T/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$(basename "$dir").zip"
    flats+=("$T/flat/$(basename "$dir").zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests need (androidx.test:monitor for Robolectric)
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" >/dev/null
done

# Stable ids from the app's R.java: "com.example.myapplication:type/name = 0x7f..."
awk '/public static final class [a-z]+ \{/ { type=$5 }
     /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
       name=$4; val=$6; sub(";", "", val)
       if (type == "style") gsub("_", ".", name)
       printf "com.example.myapplication:%s/%s = 0x%08x\n", type, name, val }' "$APP_R" > "$T/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$extra" --java "$T/generated-sources/r" -o "$T/resources.ap_" \
  --stable-ids "$T/stable-ids.txt" "${assets[@]}" -R "${flats[@]}" -R "$T/flat/app.zip"

# The app's R is R.java in src: set aside aapt2's and check that every id it shares agrees.
GEN_R="$T/generated-sources/r/com/example/myapplication/R.java"
mv "$GEN_R" "$T/aapt2-app-R.java.txt"
python3 - "$T/aapt2-app-R.java.txt" "$APP_R" <<'PY'
import re, sys
def ids(path):
    out, t = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m: t = m.group(1)
        m = re.search(r"static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);", line)
        if m: out[t + "/" + m.group(1)] = int(m.group(2), 0)
    return out
gen, app = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.java {k} = {v:#x}, aapt2 gave {gen[k]:#x}" for k, v in app.items() if k in gen and gen[k] != v]
print("\n".join(bad) or f"R.java: {sum(k in gen for k in app)} ids agree with aapt2")
sys.exit(1 if bad else 0)
PY

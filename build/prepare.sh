#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, resources for aapt), compiles
# the app's and the AARs' resources with Debian's aapt into R and target/app.ap_, and writes the
# test_config.properties through which Robolectric finds them. Run by Maven in generate-sources.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar/$n
  [ -e "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  out=$t/classes; case $n in monitor-*) out=$t/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'META-INF/*' || true; }; done
  if [ -d "$d/res" ]; then
    # aapt 1 refuses some of what aapt2 takes
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g; /<attr name="android:lStar"\s*\/>/d' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    for v in "$d"/res/values*/*.xml; do
      python3 - "$v" <<'PY'
import re, sys
p = sys.argv[1]; s = open(p, encoding='utf-8').read()
def dedupe(m):
    seen = set(); out = []
    for a in re.findall(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', re.sub(r'<!--.*?-->', '', m.group(2), flags=re.S), re.S):
        k = re.search(r'name="([^"]*)"', a).group(1)
        if k not in seen: seen.add(k); out.append(a)
    return m.group(1) + ''.join(out) + m.group(3)
n = re.sub(r'(<declare-styleable[^>]*(?<!/)>)(.*?)(</declare-styleable>)', dedupe, s, flags=re.S)
if n != s: open(p, 'w', encoding='utf-8').write(n)
PY
    done
  fi
  touch "$d/.done"
done
args=(); pkgs=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_"
# aapt 1 refuses the assets' Chinese file names, so they are added to the .ap_ here
python3 - "$t/app.ap_" <<'PY'
import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], 'a') as z:
    for d, _, fs in os.walk('src/main/assets'):
        for f in fs:
            if not f.startswith('.'):
                p = os.path.join(d, f); z.write(p, 'assets/' + os.path.relpath(p, 'src/main/assets'))
PY
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalletra.dailybread
P

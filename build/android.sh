#!/usr/bin/env bash
# Does the Android Gradle plugin's part for the Maven build: unpacks the classes of the AARs that Maven copied
# into $1/aars (test-only ones into test-classes), and packages src/main/res with every AAR's resources into
# $1/resources.ap_ with Debian's aapt, writing the libraries' R classes into $1/generated-r.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$out/aar
mkdir -p "$out/classes" "$out/test-classes"
if [ ! -f "$work/.unpacked" ] || [ "$root/pom.xml" -nt "$work/.unpacked" ]; then
  rm -rf "$work" && mkdir -p "$work"
  for aar in "$out"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$out/test-classes
    [ -f "$out/aars/main/$name.aar" ] && dest=$out/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
    fi
  done
  touch "$work/.unpacked"
fi
resources=() packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] || continue
  resources+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$out/generated-r" && mkdir -p "$out/generated-r"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/generated-r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed; the committed one keeps its ids through res/values/public.xml.
rm "$out/generated-r/one/agents/mobile/R.java"
# Put android:lStar back into ColorStateListItem, in id order, as androidx.core reads it at run time.
python3 - "$out/generated-r" <<'PY'
import pathlib, re, sys
for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = path.read_text()
    m = re.search(r"ColorStateListItem = \{\s*([^}]*)\}", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        continue
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
    at = sum(1 for i in ids if i < 0x01010647)
    ids.insert(at, 0x01010647)
    text = text[:m.start(1)] + ", ".join("0x%08x" % i for i in ids) + " " + text[m.end(1):]
    text = re.sub(r"(ColorStateListItem_\w+\s*=\s*)(\d+);",
                  lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= at)) + ";", text)
    text = text.replace("public static int ColorStateListItem_alpha",
                        "public static int ColorStateListItem_android_lStar=%d;\n        public static int ColorStateListItem_alpha" % at, 1)
    path.write_text(text)
PY

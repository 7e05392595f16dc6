#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AndroidX AARs that Maven copied into target/aar,
# makes R.java and the resources apk with aapt, writes Robolectric's test_config.properties and
# compiles the engine stand-in (stubs/engine) for java.library.path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aar/x" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/native" "$t/aar/x"
res=()
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in
    */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  x=$t/aar/x/$name
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$x/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the android:lStar attribute.
    find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$x/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/aapt" -F "$t/resources.apk"
# androidx.core reads the dropped attribute's index under its android: name.
find "$t/generated-sources/aapt" -name R.java -exec sed -i -E \
  's/(int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=app.dorlanex.launcher
PROPS
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$t/native/libengine.so" "$root/stubs/engine/engine.c"

#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Maven puts no AAR on a class path, so this unpacks
# each AAR that maven-dependency-plugin copied, expands its classes into the output folders, and
# compiles src/main/res with every AAR's resources through Debian's aapt into R.java and the
# resource package that Robolectric reads.
# Usage: android.sh TARGET_DIR APP_PACKAGE
set -euo pipefail
target=$1
app_package=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r" "$target/lstar" "$target/resources.ap_"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$target/lstar/res/values"

res_dirs=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -qo "$aar" -d "$dir"
  # AARs that only the tests need go to test-classes, the others to classes.
  if [ -f "$target/aar/main/$name.aar" ]; then classes=$target/classes; else classes=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no aapt2 shorthand ids and no attributes newer than framework-res (API 29).
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done

# core's ColorStateListItem needs android:lStar (API 31): a tiny "android" package declares it.
cat > "$target/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$target/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101064e"/>
</resources>
EOF
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -F "$target/lstar/lstar.apk"

mkdir -p "$target/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -I "$framework" -I "$target/lstar/lstar.apk" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# Robolectric's binary resource mode reads this from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF

#!/usr/bin/env bash
# Build step called by the pom (generate-sources): unpacks every AAR that
# maven-dependency-plugin copied to target/aars, puts its classes on the class
# paths, and runs Debian's aapt over src/main/res and every AAR's res/ to make
# R (target/generated-sources/r) and the resource package target/blehunter.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=()
packages=com.wellelio.nutapp
# AARs built on the old Support Library (no AndroidX in them) are first rewritten to AndroidX
# (tools/Jetify.java)
jetify=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$t/aar/$name" ] || [ "$aar" -nt "$t/aar/$name" ]; then
    unzip -p "$aar" classes.jar > "$t/classes.tmp" 2>/dev/null || true
    if [ -s "$t/classes.tmp" ] && [ "$(unzip -p "$t/classes.tmp" | grep -ac 'android/support/')" != 0 ] \
        && [ "$(unzip -p "$t/classes.tmp" | grep -ac 'androidx/')" = 0 ]; then
      jetify+=("$aar" "$t/jetified/$name.aar")
    fi
  fi
done
rm -f "$t/classes.tmp"
if [ ${#jetify[@]} -gt 0 ]; then
  mkdir -p "$t/jetified"
  java -cp "$t/jetifier/*" tools/Jetify.java "${jetify[@]}"
fi
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    src="$aar"; [ -f "$t/jetified/$name.aar" ] && [ ! "$aar" -nt "$t/jetified/$name.aar" ] && src="$t/jetified/$name.aar"
    unzip -qo "$src" -d "$dir"
    # the test runner's own AAR goes to the tests' class path alone
    dest="$t/classes"; [ "$name" = monitor ] && dest="$t/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/blehunter.ap_" \
  --extra-packages "$packages"

#!/usr/bin/env bash
# Build step (generate-sources): gathers the sources to compile (less the pom's exclude list), unpacks the
# AARs that Maven copied, patches their resources for Debian's aapt 1, and runs aapt to make R and the
# resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
excludes="${1:-}"

rm -rf $T/sources && mkdir -p $T/sources
cp -r src/main/java/. $T/sources/
[ -d stubs/src/main/java ] && cp -r stubs/src/main/java/. $T/sources/
for x in $excludes; do rm -rf "$T/sources/$x"; done

mkdir -p $T/classes $T/test-classes $T/aar $T/android $T/generated-sources/r $T/r-txt
resdirs=(-S src/main/res)
[ -d stubs/src/main/res ] && resdirs+=(-S stubs/src/main/res)
extra=()
for scope in main test; do
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    if [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ]; then continue; fi
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
      done
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g'\
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
        [ -d "$dir/res/layout" ] && find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
      fi
      touch "$dir/.done"
    fi
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -e "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
      extra+=("$pkg")
    fi
  done
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra_arg=(); [ ${#extra[@]} -gt 0 ] && extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${resdirs[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r "${extra_arg[@]}" --output-text-symbols $T/r-txt -F $T/android/resources.ap_

#!/usr/bin/env bash
# Builds the app's resources with aapt2 the way the Android build would: unpacks each AAR that
# copy-dependencies put in target/aar, compiles the libraries' and the app's res, links them
# against the framework (its $1), writes R for the app and every library package, and puts the
# AARs' classes in target/classes. R.id keeps the numbers of ResourceIds.java (stable ids).
set -euo pipefail
framework=$1
t=target
mkdir -p $t/aar-x $t/res $t/generated-sources/r $t/classes
links=() packages=com.wang.avi
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages=$packages:$package
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $t/res/$name.zip ] || aapt2 compile --dir "$dir/res" -o $t/res/$name.zip
    links+=(-R $t/res/$name.zip)
  fi
done
# AARs that only the tests use (Robolectric's) go on the test class path alone.
mkdir -p $t/test-classes
for aar in $t/aar-test/*.aar; do
  if [ ! -f "$t/aar/$(basename "$aar")" ]; then
    unzip -p "$aar" classes.jar > $t/test.jar && unzip -qo $t/test.jar -d $t/test-classes
  fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
awk '/public static final int [A-Za-z_0-9]+ = [0-9]+;/ {
  gsub(";", "", $7); printf "br.com.jireh.radioapp002:id/%s = 0x%08x\n", $5, $7 }' \
  src/main/java/br/com/dalrinex/kradio/ResourceIds.java > $t/stable-ids.txt
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R $t/res/app.zip --java $t/generated-sources/r --extra-packages "$packages" \
  --stable-ids $t/stable-ids.txt -o $t/resources.ap_

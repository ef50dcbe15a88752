#!/usr/bin/env bash
# Menyiapkan bagian Android yang tidak dikerjakan Maven: kelas dari setiap AAR ke target/classes,
# resource aplikasi + AAR dipaket oleh aapt (R kelas library ke generated-sources/r), dan
# test_config.properties agar Robolectric membaca resource biner dan manifest aplikasi.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
res="$target/aar-res"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$res" "$gen" "$target/aar"
mkdir -p "$target/aar"
mkdir -p "$target/classes" "$res" "$gen" "$target/robolectric/com/android/tools"
for aar in "$aars"/*.aar; do
    unzip -qo "$aar" -d "$target/aar/$(basename "$aar" .aar)"
done

sumber=(-S "$root/src/main/res")
paket=()
for dir in "$target"/aar/*/; do
    name=$(basename "$dir")
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    cp -r "$dir/res" "$res/$name"
    # aapt Debian tidak mengenal <id name>, <macro> dan android:lStar (API 31).
    find "$res/$name" -name '*.xml' -path '*values*' -print0 | xargs -0 sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"/d' \
        -e '/<macro /d'
    # Pemilih waktu material memakai ConstraintLayout yang tidak dipakai aplikasi ini.
    rm -f "$res/$name"/layout*/material_clock*.xml "$res/$name"/layout*/material_time*.xml \
          "$res/$name"/layout*/material_textinput_timepicker.xml "$res/$name"/layout*/material_radial_view_group.xml
    sumber+=(-S "$res/$name")
    paket+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${paket[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${sumber[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"
# R aplikasi tetap yang di src/main/java; nomornya dikunci oleh res/values/public.xml.
rm -f "$gen/com/obrevel/erpmobile/R.java"
# Kelas androidx.core membaca indeks android:lStar yang dibuang di atas: arahkan ke app:lStar.
find "$gen" -name R.java -print0 | xargs -0 sed -i \
    's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.obrevel.erpmobile
PROPS

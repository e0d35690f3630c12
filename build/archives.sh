#!/bin/sh
# Makes the archives that ApplicationUpdate.verify is tried on, in the folder given (default
# target/archives): signer.crt, the certificate of this app's signer (./start -Dsigner=…), and
# newer.apk, same.apk, other-signer.apk, other-app.apk and broken.apk. Needs aapt and apksigner.
set -e
out=${1:-target/archives}
mkdir -p "$out"
cd "$out"
for name in signer other; do
  [ -f $name.jks ] || keytool -genkeypair -keystore $name.jks -storepass secret -alias key -keyalg RSA \
    -keysize 2048 -validity 3650 -dname "CN=$name" >/dev/null 2>&1
done
keytool -exportcert -keystore signer.jks -storepass secret -alias key -file signer.crt >/dev/null 2>&1
archive() { # NAME PACKAGE VERSION KEYSTORE
  mkdir -p $1
  echo "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$2\" android:versionCode=\"$3\"/>" > $1/AndroidManifest.xml
  aapt package -f -M $1/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $1/unsigned.apk
  apksigner sign --ks $4.jks --ks-pass pass:secret --min-sdk-version 24 --v4-signing-enabled false --out $1.apk $1/unsigned.apk
}
archive newer com.midelor 25 signer
archive same com.midelor 24 signer
archive other-signer com.midelor 25 other
archive other-app org.example.other 25 signer
echo "not an archive" > broken.apk

#!/bin/bash
# Makes the test PKI (a CA, a TSA and user keys; RSA 2048, password 123456) with the JDK's keytool,
# and puts the CA certificate into the bundle's CA list src/main/resources/keystore.jks.
set -euo pipefail
cd "$(dirname "$0")"
P=123456
KT="keytool -storepass $P -keypass $P"
rm -f ./*.p12 ./*.pem revoked.txt

$KT -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 7310 \
    -dname "CN=TEST CA, O=TEST, C=KZ" -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign
$KT -exportcert -keystore ca.p12 -alias ca -rfc -file ca.pem

# issue FILE ALIAS DNAME [keytool -gencert options...]: a key in FILE, its certificate issued by the CA
issue() {
    local file=$1 alias=$2 dname=$3
    shift 3
    $KT -genkeypair -keystore "$file" -alias "$alias" -keyalg RSA -keysize 2048 -validity 7300 -dname "$dname"
    $KT -certreq -keystore "$file" -alias "$alias" |
        $KT -gencert -keystore ca.p12 -alias ca -rfc "$@" > cert.pem
    cat ca.pem cert.pem | $KT -importcert -keystore "$file" -alias "$alias" -noprompt
    rm cert.pem
}

PERSON="CN=ТЕСТОВ ТЕСТ, GIVENNAME=ТЕСТОВИЧ, SERIALNUMBER=IIN123456789011, C=KZ"
SIGN="-validity 7300 -ext ku:c=digitalSignature,nonRepudiation"
issue tsa.p12 tsa "CN=TEST TSA, O=TEST, C=KZ" -validity 7300 -ext ku:c=digitalSignature -ext eku:c=timeStamping
issue person-sign.p12 key "$PERSON" $SIGN
issue person-auth.p12 key "$PERSON" -validity 7300 -ext ku:c=digitalSignature,keyEncipherment -ext eku=clientAuth
issue legal-sign.p12 key "CN=ЮРИСТОВ ЮРИСТ, GIVENNAME=ЮРИСТОВИЧ, SERIALNUMBER=IIN123456789022, OU=BIN123456789021, O=ТОО ТЕСТ, C=KZ" \
    $SIGN -ext eku=1.2.398.3.3.4.1.2.1
issue revoked-sign.p12 key "CN=ОТОЗВАНОВ ОТОЗВАН, GIVENNAME=ОТОЗВАНОВИЧ, SERIALNUMBER=IIN123456789033, C=KZ" $SIGN
issue expired-sign.p12 key "CN=ИСТЕКШИЙ ИСТЕК, GIVENNAME=ИСТЕКШЕВИЧ, SERIALNUMBER=IIN123456789044, C=KZ" \
    -startdate -3y -validity 365 -ext ku:c=digitalSignature,nonRepudiation

# the revoked certificate's serial number in hex, one per line
$KT -list -v -keystore revoked-sign.p12 -alias key | sed -n 's/^Serial number: *//p' | head -1 > revoked.txt

JKS=../../src/main/resources/keystore.jks
mkdir -p "$(dirname $JKS)"
rm -f $JKS
$KT -importcert -keystore $JKS -storetype JKS -alias ca -file ca.pem -noprompt
rm ca.pem

#!/usr/bin/env bash
# Makes the test certificates for stubs/ArcaStub.java with openssl, into a folder (nothing is
# committed):
#
#   stubs/arca-certs.sh <dir> [cuit] [password]
#
#   <dir>/ca.pem, ca.key       the test CA the stand-in trusts (ArcaStub's second argument)
#   <dir>/shop.p12             the shop's key and certificate, issued by that CA, subject
#                              serialNumber "CUIT <cuit>", PKCS#12 with <password>
#   <dir>/shop.pem, shop.key   the same certificate and key as PEM (arca.cert + arca.key)
#   <dir>/other.p12            a self-signed certificate for the same CUIT, not from the CA:
#                              the stand-in refuses it
#   <dir>/arca.env             ARCA_CUIT, ARCA_CERT, ARCA_KEY, ARCA_P12, ARCA_CERTPASS, ARCA_CA
#
# Defaults: cuit 20123456786, password made at random.
set -eu
dir=${1:?usage: stubs/arca-certs.sh <dir> [cuit] [password]}
cuit=${2:-20123456786}
pass=${3:-$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')}
mkdir -p "$dir"
cd "$dir"

openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/C=AR/O=Brivaro test/CN=ARCA test CA" \
    -keyout ca.key -out ca.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/C=AR/O=Test shop/CN=brivaro/serialNumber=CUIT $cuit" \
    -keyout shop.key -out shop.csr 2>/dev/null
openssl x509 -req -in shop.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 30 \
    -out shop.pem 2>/dev/null
openssl pkcs12 -export -inkey shop.key -in shop.pem -name shop -passout "pass:$pass" \
    -out shop.p12
openssl req -x509 -newkey rsa:2048 -nodes -days 30 \
    -subj "/C=AR/O=Test shop/CN=brivaro/serialNumber=CUIT $cuit" \
    -keyout other.key -out other.pem 2>/dev/null
openssl pkcs12 -export -inkey other.key -in other.pem -name other -passout "pass:$pass" \
    -out other.p12
rm -f shop.csr ca.srl

{
    echo "ARCA_CUIT='$cuit'"
    echo "ARCA_CA='$PWD/ca.pem'"
    echo "ARCA_CERT='$PWD/shop.pem'"
    echo "ARCA_KEY='$PWD/shop.key'"
    echo "ARCA_P12='$PWD/shop.p12'"
    echo "ARCA_CERTPASS='$pass'"
} >arca.env
echo "ARCA test certificates in $PWD (settings in $PWD/arca.env)"

#!/usr/bin/env bash
# Stand-in for the MemSQL server: MariaDB from Debian's packages (same protocol, same driver).
# Installs it where it is missing, makes its certificates when they are missing (a CA, a server
# certificate signed by it, a JKS trust store holding the CA and a client keystore signed by it),
# starts it on 127.0.0.1:3306 with SSL, and makes the login connector/connector and the database
# connector_test that the tests and the example use. It can run again against a running server.
set -euo pipefail
ssl=/var/lib/memsql-standin-ssl

if ! command -v mariadbd >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
fi

if [ ! -f "$ssl/client.jks" ]; then
  rm -rf "$ssl" && mkdir -p "$ssl" && cd "$ssl"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=standin-ca -keyout ca-key.pem -out ca.pem 2>/dev/null
  for name in server client; do
    openssl req -newkey rsa:2048 -nodes -subj "/CN=standin-$name" -keyout $name-key.pem -out $name.csr 2>/dev/null
    openssl x509 -req -in $name.csr -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 3650 -out $name.pem 2>/dev/null
  done
  chmod 644 ./*.pem
  keytool -importcert -noprompt -alias ca -file ca.pem -keystore truststore.jks -storetype JKS -storepass changeit
  openssl pkcs12 -export -in client.pem -inkey client-key.pem -certfile ca.pem -name client -out client.p12 -passout pass:changeit
  keytool -importkeystore -noprompt -srckeystore client.p12 -srcstoretype PKCS12 -srcstorepass changeit \
    -destkeystore client.jks -deststoretype JKS -deststorepass changeit 2>/dev/null
  cd - >/dev/null
fi

cat > /etc/mysql/mariadb.conf.d/99-memsql-standin.cnf <<CNF
[mariadbd]
bind-address = 127.0.0.1
port = 3306
ssl_ca = $ssl/ca.pem
ssl_cert = $ssl/server.pem
ssl_key = $ssl/server-key.pem
CNF

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start
elif [ "$(mariadb -uroot -N -e "SELECT @@have_ssl")" != YES ]; then
  service mariadb restart
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS connector_test;
CREATE OR REPLACE USER 'connector'@'%' IDENTIFIED BY 'connector';
GRANT ALL PRIVILEGES ON *.* TO 'connector'@'%';
SQL
echo "MariaDB stand-in is up on 127.0.0.1:3306"

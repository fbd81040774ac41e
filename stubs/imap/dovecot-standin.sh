#!/bin/sh
# Stand-in for the Exchange mailbox of the ms-email adapter, not part of the product: the Debian
# IMAP server dovecot (apt-get install dovecot-imapd), on 127.0.0.1:PORT only, with one user whose
# mail lives as Maildir under DIR. Messages are put in with IMAP APPEND by whoever feeds it.
# Usage: dovecot-standin.sh DIR PORT USER PASSWORD   (stop: doveadm -c DIR/dovecot.conf stop)
set -e
DIR=$(realpath -m "$1"); PORT=$2
mkdir -p "$DIR/run" "$DIR/mail"
chmod 755 "$DIR"
chown -R mail:mail "$DIR/mail"
echo "$3:{PLAIN}$4" > "$DIR/passwd"
cat > "$DIR/dovecot.conf" <<CONF
protocols = imap
listen = 127.0.0.1
base_dir = $DIR/run
instance_name = standin-$PORT
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain login
log_path = $DIR/dovecot.log
first_valid_uid = 1
mail_location = maildir:$DIR/mail/%u
passdb {
  driver = passwd-file
  args = $DIR/passwd
}
userdb {
  driver = static
  args = uid=mail gid=mail home=$DIR/mail/%u
}
service imap-login {
  inet_listener imap {
    address = 127.0.0.1
    port = $PORT
  }
  inet_listener imaps {
    port = 0
  }
}
CONF
exec /usr/sbin/dovecot -c "$DIR/dovecot.conf"

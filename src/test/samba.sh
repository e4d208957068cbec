#!/bin/bash
# Starts Debian's Samba on loopback for the tests: share "guest" open to guests, share "private"
# for user smbtest (password smbtest) alone, both serving /tmp/smbutil-samba/share. Safe to rerun.
set -e
d=/tmp/smbutil-samba
command -v smbd >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y samba; }
mkdir -p $d/share
cat >$d/smb.conf <<CONF
[global]
interfaces = lo
bind interfaces only = yes
smb ports = 445
map to guest = bad user
private dir = $d
lock directory = $d
state directory = $d
cache directory = $d
pid directory = $d
log file = $d/log
[guest]
path = $d/share
guest ok = yes
[private]
path = $d/share
valid users = smbtest
CONF
id smbtest >/dev/null 2>&1 || useradd -M smbtest
printf 'smbtest\nsmbtest\n' | smbpasswd -c $d/smb.conf -s -a smbtest >/dev/null
pgrep -f "smbd.*$d" >/dev/null || smbd -D -s $d/smb.conf
for i in $(seq 50); do (echo >/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
exit 1

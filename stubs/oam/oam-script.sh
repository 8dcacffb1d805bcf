#!/bin/sh
# Stand-in for the OAM script that OAMInterpreterServlet runs through the config key Execute.
# Usage: oam-script.sh <job dir> <input cfg> <input dat> <output cfg> <output dat>
# It answers from the key=value lines of the input cfg:
#  cmd=1F0001 (configuration upload): creates the job file <job dir>/<id>.cfg, XML with the job's id and status;
#  another cmd: XML of the request's fields; no cmd: the fields as plain text.
jobdir=$1 incfg=$2 outcfg=$4 outdat=$5
fields=$(sed -e 's/#.*//' -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' "$incfg" | grep '=' | LC_ALL=C sort)
cmd=$(printf '%s\n' "$fields" | sed -n 's/^cmd=//p')
xml() { printf '%s' "$1" | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g' -e 's/"/\&quot;/g'; }
if [ "$cmd" = 1F0001 ]; then
  mkdir -p "$jobdir" || exit 1
  id=$(date +%s%N)
  printf 'starttime=%s\njobstatus=1\n' "$(date +%s%3N)" > "$jobdir/$id.cfg"
  printf 'Content-Type=text/xml\n' > "$outcfg"
  printf '<?xml version="1.0"?>\n<PSWConfJob>\n<PSWConfJobID>%s</PSWConfJobID>\n<PSWConfJobStatus>1</PSWConfJobStatus>\n</PSWConfJob>\n' "$id" > "$outdat"
elif [ -n "$cmd" ]; then
  printf 'Content-Type=text/xml\nX-OAM-Cmd=%s\n' "$cmd" > "$outcfg"
  {
    echo '<?xml version="1.0"?>'
    echo "<OAMResponse cmd=\"$(xml "$cmd")\">"
    printf '%s\n' "$fields" | while IFS='=' read -r key value; do
      echo "<field name=\"$(xml "$key")\">$(xml "$value")</field>"
    done
    echo '</OAMResponse>'
  } > "$outdat"
else
  printf 'Content-Type=text/plain\n' > "$outcfg"
  printf '%s\n' "$fields" > "$outdat"
fi

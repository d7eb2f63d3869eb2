#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml so that aapt gives every resource the app
defines the id it has in the first commit's R.java. With --check it only says whether they are
current (exit 1 if not). Run it from the project's root after adding a resource."""
import glob, os, re, sys

RES = "src/main/res"
R = "src/main/java/cn/obrovel/android/R.java"
VALUES_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
                "string-array": "array", "array": "array", "integer-array": "array"}

ids = {}
kind = None
for line in open(R, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m:
        ids[(kind, m.group(1))] = m.group(2)

defined, view_ids = set(), set()
for path in glob.glob(RES + "/*/*"):
    folder, name = os.path.basename(os.path.dirname(path)), os.path.basename(path)
    base = folder.split("-")[0]
    text = open(path, encoding="utf-8", errors="replace").read() if path.endswith(".xml") else ""
    if base == "values":
        if name in ("public.xml", "ids.xml"):
            continue
        for tag, res_name in re.findall(r"<([\w-]+)\s+name=\"(\w+)\"", text):
            if tag in VALUES_TYPES:
                defined.add((VALUES_TYPES[tag], res_name))
    else:
        defined.add((base, name.split(".")[0]))
    view_ids.update(re.findall(r"@\+?id/(\w+)", text))
java = " ".join(open(p, encoding="utf-8").read() for p in glob.glob("src/main/java/**/*.java", recursive=True))
view_ids.update(re.findall(r"setTag\(R\.id\.(\w+)", java))
defined.update(("id", n) for n in view_ids)

missing = sorted(d for d in defined if d not in ids)
if missing:
    sys.exit("not in R.java: " + ", ".join("%s/%s" % d for d in missing))
public = "".join('    <public type="%s" name="%s" id="%s"/>\n' % (k, n, ids[(k, n)])
                 for k, n in sorted(defined, key=lambda d: ids[d]))
id_items = "".join('    <item type="id" name="%s"/>\n' % n for n in sorted(view_ids))
files = {RES + "/values/public.xml": public, RES + "/values/ids.xml": id_items}
stale = []
for path, body in files.items():
    text = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/public-ids.py -->\n<resources>\n' + body + "</resources>\n"
    old = open(path, encoding="utf-8").read() if os.path.exists(path) else None
    if old != text:
        stale.append(path)
        if "--check" not in sys.argv:
            open(path, "w", encoding="utf-8").write(text)
if stale and "--check" in sys.argv:
    sys.exit("stale, run python3 .ci/public-ids.py: " + ", ".join(stale))

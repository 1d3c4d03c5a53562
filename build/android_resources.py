#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin at generate-sources).

usage: android_resources.py <app package> <framework-res.apk>

1. unpacks every AAR's classes.jar and libs/*.jar into target/classes;
2. explodes the AARs' res/ and assets/, rewriting what Debian's aapt (v1) can't read;
3. takes res/raw/china_area_data.json from the npm package china-area-data (pinned below);
4. runs aapt: R.java for the app and each library package, and target/resources.ap_;
5. writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import tarfile
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
# The region data (provinces, cities, districts): the data.json of this npm package (MIT licence).
AREA_DATA = ("china-area-data", "5.0.1")


def area_data_res():
    """A resource directory with raw/china_area_data.json, from the package packed once into target/npm."""
    name, version = AREA_DATA
    npm_dir = os.path.join(TARGET, "npm")
    tgz = os.path.join(npm_dir, "%s-%s.tgz" % (name, version))
    if not os.path.isfile(tgz):
        os.makedirs(npm_dir, exist_ok=True)
        subprocess.run(["npm", "pack", "--silent", "%s@%s" % (name, version)], cwd=npm_dir, check=True)
    res = os.path.join(TARGET, "generated-res")
    os.makedirs(os.path.join(res, "raw"), exist_ok=True)
    with tarfile.open(tgz) as t, open(os.path.join(res, "raw", "china_area_data.json"), "wb") as out:
        out.write(t.extractfile("package/data.json").read())
    return res


def unpack_classes(aar, classes_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(TARGET, "aars", "tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as j:
                    for member in j.namelist():
                        if member.endswith(".class") or member.endswith(".kotlin_module"):
                            j.extract(member, classes_dir)
                os.remove(tmp)


def patch_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        names = set()

        def attr(a):
            tag = a.group(0)
            name = re.search(r'name="([^"]+)"', tag).group(1)
            if name in names:
                return ""
            names.add(name)
            if name.startswith("android:"):
                tag = re.sub(r'\s+format="[^"]*"', "", tag)
            return tag
        return re.sub(r'<attr\b[^>]*?/>', attr, m.group(0))
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    # drop top-level attrs that repeat
    seen = set()

    def top_attr(m):
        name = m.group(1)
        if name in seen:
            return ""
        seen.add(name)
        return m.group(0)
    parts = re.split(r'(<declare-styleable.*?</declare-styleable>)', text, flags=re.S)
    for i in range(0, len(parts), 2):
        parts[i] = re.sub(r'<attr name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', top_attr, parts[i], flags=re.S)
    return "".join(parts)


def explode(aar, out):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in names else ""
        has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
        for n in names:
            if (n.startswith("res/") or n.startswith("assets/")) and not n.endswith("/"):
                z.extract(n, out)
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        for root, _, files in os.walk(res):
            for fn in files:
                if not fn.endswith(".xml"):
                    continue
                p = os.path.join(root, fn)
                with open(p, encoding="utf-8") as f:
                    text = f.read()
                if os.path.basename(root).startswith("values"):
                    text = patch_values(text)
                else:
                    text = text.replace('="@id/', '="@+id/')
                with open(p, "w", encoding="utf-8") as f:
                    f.write(text)
    m = re.search(r'package="([^"]+)"', manifest)
    return (m.group(1) if m and has_res else None), (res if has_res else None)


def main():
    app_package, framework = sys.argv[1], sys.argv[2]
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    all_dir = os.path.join(TARGET, "aars", "all")
    main_dir = os.path.join(TARGET, "aars", "main")
    exploded = os.path.join(TARGET, "aars", "exploded")
    shutil.rmtree(exploded, ignore_errors=True)
    packages, res_dirs, asset_dirs = [], [], []
    for aar in sorted(os.listdir(all_dir)) if os.path.isdir(all_dir) else []:
        unpack_classes(os.path.join(all_dir, aar), classes)
    for aar in sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []:
        out = os.path.join(exploded, aar[:-4])
        pkg, res = explode(os.path.join(main_dir, aar), out)
        if pkg and pkg != app_package and pkg not in packages:
            packages.append(pkg)
        if res:
            res_dirs.append(res)
        if os.path.isdir(os.path.join(out, "assets")):
            asset_dirs.append(os.path.join(out, "assets"))
    merged_assets = os.path.join(TARGET, "merged-assets")
    shutil.rmtree(merged_assets, ignore_errors=True)
    os.makedirs(merged_assets)
    for d in asset_dirs:
        shutil.copytree(d, merged_assets, dirs_exist_ok=True)
    jars = os.path.join(TARGET, "aars", "jars")
    for jar in sorted(os.listdir(jars)) if os.path.isdir(jars) else []:
        with zipfile.ZipFile(os.path.join(jars, jar)) as z:
            for n in z.namelist():
                if n.startswith("assets/") and not n.endswith("/"):
                    dest = os.path.join(merged_assets, n[len("assets/"):])
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(z.read(n))
    own_assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(own_assets):
        shutil.copytree(own_assets, merged_assets, dirs_exist_ok=True)
    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(BASE, "src", "main", "res"), "-S", area_data_res()]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-A", merged_assets, "-I", framework, "-J", gen, "-F", apk]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    cfg_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % app_package)


if __name__ == "__main__":
    main()

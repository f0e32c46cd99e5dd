#!/usr/bin/env python3
"""Runs at generate-sources (exec-maven-plugin): unpacks the AARs' classes into target/classes,
links src/main/res and the AARs' res/ with Debian's aapt into R classes and the resource table,
copies src/main/java into target/src less the paths on build/not-built.txt, and writes the
config through which Robolectric finds the resources, and the views that Kotlin files import from
layouts (kotlinx.android.synthetic).

Arguments: the project's folder, and "true" to compile every file regardless of the list."""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1])
BUILD_ALL = len(sys.argv) > 2 and sys.argv[2] == "true"
TARGET = os.path.join(BASE, "target")
JAVA = os.path.join(BASE, "src", "main", "java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")


def unpack_aars(folder, classes):
    """Unzips each AAR of folder into target/aar/ (once), and its classes.jar (and libs/) into
    classes (each build, as classes is emptied first)."""
    found = []
    if not os.path.isdir(folder):
        return found
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".aar"):
            continue
        aar = os.path.join(folder, name)
        out = os.path.join(TARGET, "aar", name[:-4])
        stamp = os.path.join(out, ".unpacked")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            open(stamp, "w").close()
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [e for e in z.namelist() if e.endswith((".class", ".kotlin_module"))])
        found.append(out)
    return found


def manifest_package(path):
    with open(path, encoding="utf-8") as f:
        m = re.search(r'package\s*=\s*"([^"]+)"', f.read())
    return m.group(1) if m else None


def lines(path):
    if not os.path.exists(path):
        return []
    with open(path, encoding="utf-8") as f:
        return [l.strip() for l in f if l.strip() and not l.startswith("#")]


R_IMPORT = re.compile(r"^import\s+([\w.]+)\.R\s*;?\s*$", re.M)
R_TYPES = r"(?:id|string|layout|drawable|color|dimen|style|styleable|attr|anim|animator|array|bool|integer|mipmap|raw|xml|plurals|font|interpolator|menu|fraction|transition)"
R_QUALIFIED = re.compile(r"\b((?:[a-z_]\w*\.)+)R\." + R_TYPES + r"\b")
R_BARE = re.compile(r"(?<![\w.])R\." + R_TYPES + r"\b")
PACKAGE = re.compile(r"^\s*package\s+([\w.]+)", re.M)


def r_packages(sources):
    """The packages whose R the sources (path -> text) use: imported, qualified, or their own for a
    bare R."""
    wanted, own_r = set(), set()
    for path, text in sources.items():
        m = PACKAGE.search(text)
        pkg = m.group(1) if m else ""
        if os.path.basename(path) == "R.java":
            own_r.add(pkg)
            continue
        imported = R_IMPORT.findall(text)
        wanted.update(imported)
        wanted.update(q.rstrip(".") for q in R_QUALIFIED.findall(text))
        if not imported and R_BARE.search(text):
            wanted.add(pkg)
    wanted.discard("android")
    return wanted, own_r


def link_resources(aar_dirs, sources):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    app_package = manifest_package(MANIFEST)
    res_dirs = [os.path.join(BASE, "src", "main", "res")]
    packages = set()
    for d in aar_dirs:
        if os.path.isdir(os.path.join(d, "res")):
            res_dirs.append(os.path.join(d, "res"))
        man = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(man):
            packages.add(manifest_package(man))
    wanted, own_r = r_packages(sources)
    packages |= wanted
    packages -= own_r | {app_package, None, ""}
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen,
           "-F", os.path.join(TARGET, "resources.ap_"),
           "--extra-packages", ":".join(sorted(packages))]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)


def copy_sources():
    """target/src mirrors src/main/java less the not-built list (less nothing with -Dall=true)."""
    skipped = set() if BUILD_ALL else set(lines(os.path.join(BASE, "build", "not-built.txt")))
    dest = os.path.join(TARGET, "src")
    kept = []
    for root, _, files in os.walk(JAVA):
        for name in files:
            src = os.path.join(root, name)
            rel = os.path.relpath(src, JAVA)
            if rel in skipped or not (name.endswith(".java") or name.endswith(".kt")):
                continue
            kept.append(rel)
            out = os.path.join(dest, rel)
            if not os.path.exists(out) or os.path.getmtime(out) < os.path.getmtime(src):
                os.makedirs(os.path.dirname(out), exist_ok=True)
                shutil.copy2(src, out)
    keep = set(kept)
    for root, _, files in os.walk(dest):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), dest)
            if rel not in keep:
                os.remove(os.path.join(root, name))
    return [os.path.join(dest, r) for r in kept]


SYNTHETIC = re.compile(r"^import\s+kotlinx\.android\.synthetic\.main\.(\w+)(\.view)?\.", re.M)
VIEW_ID = re.compile(r"<([\w.]+)\b[^>]*?android:id\s*=\s*\"@\+?id/(\w+)\"", re.S)
PLAIN_VIEWS = {"View", "ViewStub", "SurfaceView", "TextureView", "ViewGroup"}


def view_class(tag):
    if "." in tag:
        return tag
    if tag in ("include", "merge", "fragment", "requestFocus"):
        return "android.view.View"
    return ("android.view." if tag in PLAIN_VIEWS else "android.widget.") + tag


def write_synthetic_views(sources, app_package):
    """Writes what the Kotlin Android Extensions plugin would: for each layout that a Kotlin file
    imports as kotlinx.android.synthetic.main.<layout>, one property per view id of the layout, on
    Activity, Fragment and Dialog (and on View for .view), found by findViewById."""
    out = os.path.join(TARGET, "generated-sources", "synthetic")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    layouts = {}
    for path, text in sources.items():
        if path.endswith(".kt"):
            for name, view in SYNTHETIC.findall(text):
                layouts.setdefault(name, set()).add(bool(view))
    res = os.path.join(BASE, "src", "main", "res")
    for name, kinds in sorted(layouts.items()):
        xml = None
        for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
            candidate = os.path.join(res, folder, name + ".xml")
            if folder.startswith("layout") and os.path.exists(candidate):
                xml = candidate
                break
        if xml is None:
            continue
        with open(xml, encoding="utf-8") as f:
            views = dict((i, view_class(t)) for t, i in VIEW_ID.findall(f.read()))
        for on_view in kinds:
            pkg = "kotlinx.android.synthetic.main.%s%s" % (name, ".view" if on_view else "")
            receivers = [("android.view.View", "findViewById")] if on_view else [
                ("android.app.Activity", "findViewById"), ("android.app.Dialog", "findViewById"),
                ("androidx.fragment.app.Fragment", None)]
            text = ["// Generated by build/prepare.py from layout %s.xml" % name, "package " + pkg, ""]
            if not on_view:
                # A fragment's view is gone after onDestroyView: as with the plugin, its views then
                # read as null (the cast to T checks nothing), which callers' ?. skips.
                text += ['@Suppress("UNCHECKED_CAST")', "private fun <T> viewOrNull(view: android.view.View?): T = view as T", ""]
            for vid, cls in sorted(views.items()):
                for receiver, call in receivers:
                    if call is None:
                        text.append("val %s.%s: %s get() = viewOrNull(view?.findViewById<%s>(%s.R.id.%s))"
                                    % (receiver, vid, cls, cls, app_package, vid))
                        continue
                    text.append("val %s.%s: %s get() = %s<%s>(%s.R.id.%s)"
                                % (receiver, vid, cls, call, cls, app_package, vid))
            folder = os.path.join(out, *pkg.split("."))
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, "Synthetic.kt"), "w", encoding="utf-8") as f:
                f.write("\n".join(text) + "\n")


def write_test_config():
    folder = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=%s\n" % manifest_package(MANIFEST))


def main():
    # Classes of files that have since gone onto the list must not linger on the class path.
    for stale in ("classes", "kotlin-classes"):
        shutil.rmtree(os.path.join(TARGET, stale), ignore_errors=True)
    aar_dirs = unpack_aars(os.path.join(TARGET, "aars", "main"), os.path.join(TARGET, "classes"))
    test_aars = os.path.join(TARGET, "aars", "test")
    main_aars = set(os.listdir(os.path.join(TARGET, "aars", "main")))
    for name in os.listdir(test_aars) if os.path.isdir(test_aars) else []:
        if name in main_aars:
            os.remove(os.path.join(test_aars, name))
    unpack_aars(test_aars, os.path.join(TARGET, "test-classes"))
    paths = copy_sources()
    stubs = os.path.join(BASE, "stubs", "java")
    for root, _, files in os.walk(stubs):
        paths += [os.path.join(root, n) for n in files if n.endswith((".java", ".kt"))]
    # Each source is read once, for both the R packages and the synthetic views.
    sources = {}
    for path in paths:
        with open(path, encoding="utf-8", errors="replace") as f:
            sources[path] = f.read()
    link_resources(aar_dirs, sources)
    write_synthetic_views(sources, manifest_package(MANIFEST))
    write_test_config()


if __name__ == "__main__":
    main()

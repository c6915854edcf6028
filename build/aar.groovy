// (1) classes.jar (+ libs/*.jar) of every resolved AAR -> target/classes
// (2) Debian's aapt packs src/main/res with the res of the libraries whose R the code reaches at run time,
//     against Debian's framework-res.apk -> target/resources.ap_ + R.java for the app and those libraries
// (3) com/android/tools/test_config.properties tells Robolectric where the manifest and resources are
import java.util.zip.*
def build = new File(project.build.directory)
def save = { InputStream ins, File f -> f.parentFile.mkdirs(); f.withOutputStream { it << ins } }
def unzipJar = { InputStream ins, File out ->
  def z = new ZipInputStream(ins)
  for (def e = z.nextEntry; e != null; e = z.nextEntry)
    if (!e.directory && !e.name.startsWith('META-INF/')) save(z, new File(out, e.name))
}
def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(build, "aar/${a.groupId}-${a.artifactId}")
  def out = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
  def mark = new File(dir, '.unpacked')
  if (!mark.exists()) {
    def zf = new ZipFile(a.file)
    zf.entries().each { e ->
      if (e.directory) return
      if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar')))
        zf.getInputStream(e).withStream { unzipJar(it, out) }
      else if (e.name.startsWith('res/') || e.name == 'AndroidManifest.xml')
        zf.getInputStream(e).withStream { save(it, new File(dir, e.name)) }
    }
    zf.close(); mark.text = a.id
  }
  def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  libs << [dir: dir, pkg: pkg, res: new File(dir, 'res')]
}
// androidx.core's values.xml names android:lStar (API 31), which Debian's framework lacks;
// Debian's aapt refuses the <id name="…"/> form (lifecycle, savedstate, activity): <item type="id"> instead
libs.each { l ->
  def v = new File(l.res, 'values/values.xml')
  if (v.exists() && v.text.contains('android:lStar')) v.text = v.readLines().findAll { !it.contains('android:lStar') }.join('\n')
  if (v.exists() && v.text.contains('<id ')) v.text = v.text.replaceAll(/<id (name="[^"]+")/, '<item type="id" $1')
}
// AppCompat's setContentView reaches the view-tree owner ids of lifecycle, savedstate and activity
def used = ['androidx.core', 'androidx.media3.exoplayer', 'androidx.appcompat', 'androidx.appcompat.resources', 'com.facebook.react',
            'androidx.lifecycle.runtime', 'androidx.lifecycle.viewmodel', 'androidx.savedstate', 'androidx.activity']
def resLibs = libs.findAll { it.pkg in used && it.res.isDirectory() }
def res = new File(project.basedir, 'src/main/res'), manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def gen = new File(build, 'generated-sources/aapt'), apk = new File(build, 'resources.ap_')
def run = { List cmd ->
  def p = cmd*.toString().execute(); def o = new StringBuilder(), e = new StringBuilder()
  p.waitForProcessOutput(o, e)
  if (p.exitValue() != 0) throw new RuntimeException("failed: ${cmd.take(2)}\n$o$e")
}
gen.deleteDir(); gen.mkdirs(); apk.delete()
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-I', '/usr/share/android-framework-res/framework-res.apk',
     '-M', manifest, '-J', gen, '-F', apk, '--extra-packages', resLibs*.pkg.unique().join(':'), '-S', res]
    + resLibs.collectMany { ['-S', it.res] })
project.addCompileSourceRoot(gen.path)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\n"

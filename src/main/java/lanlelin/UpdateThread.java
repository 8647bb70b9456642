/*
 * Checks a remote text file for a version that differs from the running one and, if the user
 * agrees, downloads a zip archive for that version. It verifies the whole archive with
 * SHA256withRSA against an embedded public key, then unpacks its entries into the working
 * directory. Entries whose canonical path falls outside the working directory are skipped by
 * isInsideDirectory. The zip file is deleted after the check, whether the signature passes or not.
 * Errors are logged or shown in a dialog.
 */
package lanlelin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class UpdateThread extends Thread {
    /**
     * Base64 text of an X.509 encoded RSA public key; it is decoded only after the download, to
     * check the archive's signature.
     */
    static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQKhdzzV/WF6W09BPmqBbOKJN9"
    + "Jik//oOrOCnCxFPTUtj1AUPMOMQfLrnELzhwYIJ3PAAe80VFOMKPGk2KvMR31eoD"
    + "AbjSqYFoPJuXkPI0FY0ytVQMO0+SnzWftUWEoVdLYsyy6yln0dlTCoBCVHZxkJC+"
    + "D6dhT3mMX9gyms7J2wIDAQAB";
        
    @Override
    public void run() {
        try {
            System.out.println("checking for updates");
            // The signature engine is requested before any network access, so a missing algorithm
            // ends the run before anything is downloaded.
            Signature signature = Signature.getInstance("SHA256withRSA");
        
            // The first line of the response is the version string and the second is the Base64
            // signature of that version's zip file.
            BufferedReader stream = new BufferedReader(new InputStreamReader(new URL("http://updates.example/MLW/newestVersion").openStream()));
        
            String version = stream.readLine();
            byte[] testSignature = Base64.getDecoder().decode(stream.readLine());
            stream.close();
            // Any version string different from WallpaperChanger.VERSION counts as an update,
            // whether newer or not.
            if (!version.equals(WallpaperChanger.VERSION)) {
                System.out.println("found update "+version);
                int result = JOptionPane.showConfirmDialog(null,
                        "An update is available. Do you want to update to version "+version.replace('_', '.')+"?",
                        "My Little Wallpaper Changer", JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.YES_OPTION) {
                    File zipFile = new File("./MLWC_"+version+".zip");
                    // deleteOnExit removes the file when the JVM exits even if the explicit delete
                    // further down is never reached.
                    zipFile.deleteOnExit();
                    System.out.println("downloading version "+version);
                    try (InputStream update = new URL( "http://updates.example/MLW/download/MLWC_"+version+".zip").openStream();
                            FileOutputStream zipFileStream = new FileOutputStream(zipFile)) {
                        // The channel made from the blocking stream keeps transferring until the
                        // stream ends, so Long.MAX_VALUE just means copy everything.
                        zipFileStream.getChannel().transferFrom(Channels.newChannel(update), 0, Long.MAX_VALUE);
                    }
                    
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PublicKey decodedPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
                    signature.initVerify(decodedPublicKey);
                    FileInputStream fileInputStream = new FileInputStream(zipFile);
                    byte[] fileBuffer = new byte[1024];
                    int len;
                    // read returns -1 at end of file, and each chunk of up to 1024 bytes is fed to
                    // the signature engine.
                    while ((len = fileInputStream.read(fileBuffer)) >= 0) {
                        signature.update(fileBuffer, 0, len);
                    }
                    fileInputStream.close();
                    // The check covers every byte of the downloaded file, and extraction runs only
                    // if it passes.
                    if (signature.verify(testSignature)) {
                        System.out.println("Signature of update looks good.");
                        try {
                            // Canonical form resolves "." and links, so it can be compared with
                            // the canonical paths of the entries.
                            File baseDir = new File(".").getCanonicalFile();
                            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
                            ZipEntry entry = zip.getNextEntry();
                            while (entry != null) {
                                String fileName = entry.getName();
                                File newFile = new File("." + File.separator + fileName);
                                // An entry named, say, "../x" resolves outside the base directory
                                // and is skipped without being written.
                                if (!isInsideDirectory(baseDir, newFile)) {
                                    System.out.println("skipped "+fileName);
                                    entry = zip.getNextEntry();
                                    continue;
                                }
                                System.out.println("unzipped "+newFile.getAbsoluteFile());
                                // create all non exists folders
                                // else you will hit FileNotFoundException for compressed folder
                                new File(newFile.getParent()).mkdirs();
                                if (entry.isDirectory()) {
                                    newFile.mkdirs();
                                    entry = zip.getNextEntry();
                                    continue;
                                }
                                // An existing file at the same path is overwritten.
                                FileOutputStream file = new FileOutputStream(newFile);
                                file.getChannel().transferFrom(Channels.newChannel(zip), 0, Long.MAX_VALUE);
                                file.close();
                                entry = zip.getNextEntry();
                            }
                            zip.closeEntry();
                            zip.close();
                            System.out.println("updated");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(null, "The update could not be installed completely.", "My Little Wallpaper Changer", JOptionPane.ERROR_MESSAGE);
                        }
                    }else{
                        System.out.println("Update with bad signature! "+version);
                        JOptionPane.showMessageDialog(null, "Looks like our server got hacked. No update was installed.", "My Little Wallpaper Changer", JOptionPane.WARNING_MESSAGE);
                    }
                    // Runs after both the verified and the rejected branch.
                    zipFile.delete();
                }
            }else{
                System.out.println("no updates found");
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(UpdateThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(UpdateThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(UpdateThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(UpdateThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeySpecException ex) {
            Logger.getLogger(UpdateThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SignatureException ex) {
            Logger.getLogger(UpdateThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The separator is appended so that a base of "/app" does not match "/appdata/x": only paths
     * starting with "/app/" count as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    
}

/*
 * Fills the static FileManagerMainActivity fields realSdCard, virtualSdCard and USBDrive by
 * matching directory names, first under /mnt and then, as fallbacks, inside the primary storage,
 * at the root and under /storage. Environment.isExternalStorageRemovable() decides which field
 * gets the primary external storage. A candidate needs a card-like name without usb or udisk, a
 * nonzero total or free space, and a free space different from the primary volume's.
 */
package rainbow.file.manager;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageDetect {	
	// Guesses the mount points of the internal storage, the removable SD card and a USB drive
	@SuppressLint("DefaultLocale") static void storageDetect(){
		File fMnt = new File("/mnt");
		File[] Dir_F_mnt = fMnt.listFiles();
		
		// When the primary storage is removable, it becomes realSdCard, and /mnt is searched for
		// another volume and a USB drive.
		if (Environment.isExternalStorageRemovable()) {
			try {
				FileManagerMainActivity.realSdCard = new File(Environment.getExternalStorageDirectory().getCanonicalPath());
				
				// There is no break, so when several entries match, the last one in listing order
				// wins for virtualSdCard and for USBDrive.
				for(int i = 0;Dir_F_mnt != null && i < Dir_F_mnt.length; i++){
					// Names are lowercased first, so "Ext_Card" matches "ext". An entry with the
					// same free space as realSdCard is ruled out, and so is one reporting 0 total
					// and 0 free space.
					if (((Dir_F_mnt[i].getName().toLowerCase().contains("card"))
							|| (Dir_F_mnt[i].getName().toLowerCase().contains("ext"))
							|| (Dir_F_mnt[i].getName().toLowerCase().contains("sd"))
							|| (Dir_F_mnt[i].getName().toLowerCase().contains("storage"))
							|| (Dir_F_mnt[i].getName().toLowerCase().contains("drive"))
							|| (Dir_F_mnt[i].getName().toLowerCase().contains("disk")))
							&& (Dir_F_mnt[i].getFreeSpace() != FileManagerMainActivity.realSdCard.getFreeSpace())
							&& (!Dir_F_mnt[i].getName().toLowerCase().contains("usb"))
							&& (!Dir_F_mnt[i].getName().toLowerCase().contains("udisk"))
							&& ((Dir_F_mnt[i].getTotalSpace() > 0) || (Dir_F_mnt[i].getFreeSpace() > 0))) {			
						FileManagerMainActivity.virtualSdCard = new File(Dir_F_mnt[i].getCanonicalPath());
					}
					if (((Dir_F_mnt[i].getName().toLowerCase().contains("usb"))
							|| (Dir_F_mnt[i].getName().toLowerCase().contains("udisk")))
							&& ((Dir_F_mnt[i].getTotalSpace() > 0) || (Dir_F_mnt[i].getFreeSpace() > 0))) {
						FileManagerMainActivity.USBDrive = new File(Dir_F_mnt[i].getCanonicalPath());		
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		else {
			// When the primary storage is not removable, it becomes virtualSdCard, and the
			// removable card is searched for under /mnt, inside the primary storage, at the root
			// and under /storage. Each later step runs only while realSdCard, or for /storage
			// either field, is still null.
			try {
				FileManagerMainActivity.virtualSdCard = new File(Environment.getExternalStorageDirectory().getCanonicalPath());
				try{
					// If /mnt could not be listed, Dir_F_mnt is null, and the resulting exception
					// lands in the empty catch below, leaving realSdCard to the later tries.
					for(int i = 0;i < Dir_F_mnt.length; i++){
						if (((Dir_F_mnt[i].getName().toLowerCase().contains("card"))
								|| (Dir_F_mnt[i].getName().toLowerCase().contains("ext"))
								|| (Dir_F_mnt[i].getName().toLowerCase().contains("sd"))
								|| (Dir_F_mnt[i].getName().toLowerCase().contains("storage"))
								|| (Dir_F_mnt[i].getName().toLowerCase().contains("drive"))
								|| (Dir_F_mnt[i].getName().toLowerCase().contains("disk")))
								&& (Dir_F_mnt[i].getFreeSpace() != FileManagerMainActivity.virtualSdCard.getFreeSpace())
								&& (!Dir_F_mnt[i].getName().toLowerCase().contains("usb"))
								&& (!Dir_F_mnt[i].getName().toLowerCase().contains("udisk"))
								&& ((Dir_F_mnt[i].getTotalSpace() > 0) || (Dir_F_mnt[i].getFreeSpace() > 0))) {
							FileManagerMainActivity.realSdCard = new File(Dir_F_mnt[i].getCanonicalPath());				
							// The first match ends the scan, so USB entries listed after it are
							// not examined.
							break;
						}
						if (((Dir_F_mnt[i].getName().toLowerCase().contains("usb"))
								|| (Dir_F_mnt[i].getName().toLowerCase().contains("udisk")))
								&& ((Dir_F_mnt[i].getTotalSpace() > 0) || (Dir_F_mnt[i].getFreeSpace() > 0))) {
							FileManagerMainActivity.USBDrive = new File(Dir_F_mnt[i].getCanonicalPath());
						}
					}
				}catch (Exception e) {}
				// Second try: the children of the primary storage. This name list drops "sd", and
				// the last match wins.
				if (FileManagerMainActivity.realSdCard == null) {
					try {
						Dir_F_mnt = FileManagerMainActivity.virtualSdCard.listFiles();
						for(int i = 0;i < Dir_F_mnt.length; i++){
							if (((Dir_F_mnt[i].getName().toLowerCase().contains("card"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("ext"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("storage"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("drive"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("disk")))
									&& (Dir_F_mnt[i].getFreeSpace() != FileManagerMainActivity.virtualSdCard.getFreeSpace())
									&& (!Dir_F_mnt[i].getName().toLowerCase().contains("usb"))
									&& (!Dir_F_mnt[i].getName().toLowerCase().contains("udisk"))
									&& ((Dir_F_mnt[i].getTotalSpace() > 0) || (Dir_F_mnt[i].getFreeSpace() > 0))) {	
								FileManagerMainActivity.realSdCard = new File(Dir_F_mnt[i].getCanonicalPath());
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Third try: top-level directories of the root, skipping any name that contains
				// "mnt".
				if (FileManagerMainActivity.realSdCard == null) {
					try {
						File fRoot = new File("/");
						Dir_F_mnt = fRoot.listFiles();
						for(int i = 0;i < Dir_F_mnt.length; i++){
							if (((Dir_F_mnt[i].getName().toLowerCase().contains("card"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("ext"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("storage"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("drive"))
									|| (Dir_F_mnt[i].getName().toLowerCase().contains("disk")))
									&& (Dir_F_mnt[i].getFreeSpace() != FileManagerMainActivity.virtualSdCard.getFreeSpace())
									&& (!Dir_F_mnt[i].getName().toLowerCase().contains("usb"))
									&& (!Dir_F_mnt[i].getName().toLowerCase().contains("udisk"))
									&& (!Dir_F_mnt[i].getName().toLowerCase().contains("mnt"))
									&& ((Dir_F_mnt[i].getTotalSpace() > 0) || (Dir_F_mnt[i].getFreeSpace() > 0))) {			
								FileManagerMainActivity.realSdCard = new File(Dir_F_mnt[i].getCanonicalPath());
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// Last try: under /storage, an entry whose path or canonical path contains sdcard0
				// becomes the virtual candidate. One containing ext or sdcard1 becomes the real
				// candidate, and the last match wins for each.
				if ((FileManagerMainActivity.virtualSdCard == null) || (FileManagerMainActivity.realSdCard == null)) {
					File fstorage = new File("/storage");
					if (fstorage.exists() && fstorage.isDirectory()) {
						File tmp_realSdCard = null;
						File tmp_virtualSdCard = null;
						File[] tmp_dir = fstorage.listFiles();
						try {	
							for (File tmpDir : tmp_dir) {
								if (tmpDir.isDirectory()) {
									if ((tmpDir.getPath().contains("sdcard0")
											|| (tmpDir.getCanonicalFile().toString().contains("sdcard0")))) {
										tmp_virtualSdCard = tmpDir.getCanonicalFile();
									}
									if (   (tmpDir.getPath().contains("ext")
											|| (tmpDir.getCanonicalFile().toString().contains("ext")))
												|| (tmpDir.getPath()
														.contains("sdcard1") || (tmpDir
														.getCanonicalFile().toString()
														.contains("sdcard1")))) {
										

										tmp_realSdCard = tmpDir.getCanonicalFile();
									}
								}
											     
							}
							
							// No field changes unless both candidates were found. If realSdCard
							// already equals the real candidate, the virtual candidate replaces
							// virtualSdCard.
							if ((tmp_virtualSdCard != null) && (tmp_realSdCard != null)) {
								if (tmp_realSdCard.equals(FileManagerMainActivity.realSdCard)) {
									FileManagerMainActivity.virtualSdCard = tmp_virtualSdCard;
								}
								try {
									// When only virtualSdCard is known, the real candidate is
									// taken if the virtual candidate equals virtualSdCard.
									// Otherwise it is taken only if it has space and differs from
									// virtualSdCard in both total and free space.
									if ((FileManagerMainActivity.virtualSdCard != null) && (FileManagerMainActivity.realSdCard == null)) {
										if (tmp_virtualSdCard.equals(FileManagerMainActivity.virtualSdCard)) {	
											FileManagerMainActivity.realSdCard = tmp_realSdCard;
										}
										else if (((tmp_realSdCard.getTotalSpace() > 0) || (tmp_realSdCard.getFreeSpace() > 0))
												 && (tmp_realSdCard.getTotalSpace() != FileManagerMainActivity.virtualSdCard.getTotalSpace()) && (tmp_realSdCard.getFreeSpace() != FileManagerMainActivity.virtualSdCard.getFreeSpace())) {
											FileManagerMainActivity.realSdCard = tmp_realSdCard;
										}
									}	
								}catch(Exception e) {}
								// virtualSdCard may turn out to be the ext candidate, for example
								// /storage/ext_card. Then, unless realSdCard already holds an ext
								// path, it moves to realSdCard and the sdcard0 candidate becomes
								// virtualSdCard.
								if (tmp_realSdCard.equals(FileManagerMainActivity.virtualSdCard)
									&& (tmp_realSdCard.toString().contains("ext"))) {
									if ((FileManagerMainActivity.realSdCard == null)
									|| (!FileManagerMainActivity.realSdCard.toString().contains("ext"))) {
										FileManagerMainActivity.realSdCard = FileManagerMainActivity.virtualSdCard;
										FileManagerMainActivity.virtualSdCard = tmp_virtualSdCard;
									}
								}
							}	
						} catch (Exception e) {e.printStackTrace();}										     
					}
				}		
			}catch(Exception e ){
				e.printStackTrace();
			}	
		}
	}
	
}

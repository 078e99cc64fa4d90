/*
 * Keeps one reference-counted settings object per identifier, found and stored like the analytics
 * instances. Values come from two layers: optional auxiliary settings parsed from the catalog's
 * settings.bon, and the shared Papyrus settings. Every getter asks the auxiliary layer first and
 * falls back to the shared one. Values can be decrypted with a key hashed from the identifier, or
 * from the app ID when there is none. Callers balance each accessor call with releaseMainSettings,
 * and didRelease removes the map entry.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusEncryptedData;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AppSettings extends BKSingleInstance {
	/**
	 * Null until the first getMainSettingsForIdentifier call creates it through sMainSettingsOnce.
	 */
	private static HashMap<String, AppSettings> sMainSettings;	//. 식별자별 설정
	private static DispatchOnce sMainSettingsOnce = new DispatchOnce();
	
	private String mBasePath;						//. 베이스 경로
	private String mIdentifier;                     //. 식별자
	protected PapyrusSettings mSettings;			//. 메인 설정
	protected PapyrusSettings mAuxiliary;			//. secondary 설정
	protected byte[] mCipherKey;

	public static AppSettings getMainSettingsForIdentifier(final String identifier, final String baseLibraryPath) {
		sMainSettingsOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object source) {
				sMainSettings = new HashMap<String, AppSettings>();
			}
		});

		synchronized (sMainSettings) {
			String key = (identifier != null ? identifier : "__MAIN__");
			AppSettings settings = sMainSettings.get(key);
			if (settings == null) {
				String libraryPath = (baseLibraryPath != null ? baseLibraryPath : BaseKit.getPathForLibraryDirectory());
				String basePath = NSString.getStringByAppendingPathComponent(libraryPath, "AppSettings");
				// For identifier "abc" with no base path this yields <Library>/AppSettings/abc; a
				// supplied base path gives <base>/AppSettings for any identifier.
				if (identifier != null && baseLibraryPath == null) {
					basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
				}
				settings = new AppSettings(basePath, baseLibraryPath, identifier);
				sMainSettings.put(key, settings);
			}

			// A reference is taken on every call, whether the instance is new or cached.
			settings.lockRef();
			return settings;
		}
	}
	
	public static AppSettings getMainSettings() {
		return AppSettings.getMainSettingsForIdentifier(null, null);
	}
	
	/**
	 * Drops one reference taken by the accessor.
	 */
	public static void releaseMainSettings(AppSettings settings) {
		settings.unlockRef();
	}

	/**
	 * mIdentifier must be set before the two helper calls below, since the catalog lookup and the
	 * cipher key both read it.
	 */
	public AppSettings(String basePath, String baseLibraryPath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;

		if (BKFileManager.directoryExistsAtPath(basePath) == false) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}

		// The fallback layer is the same shared object for every instance.
		mSettings = PapyrusSettings.getSharedSettings();
		mAuxiliary = this.getAuxiliarySettings();
		mCipherKey = this.getCipherKey();
	}

	public String getBasePath() {
		return mBasePath;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public HashMap<String, Object> getDictionaryAtPath(String separatedKeys) {
		synchronized (this) {
			// The two layers are not merged: a dictionary found in the auxiliary layer hides the
			// shared one entirely.
			HashMap<String, Object> dict = (mAuxiliary != null ? mAuxiliary.getDictionaryAtPath(separatedKeys) : null);
			if (dict == null) {
				dict = mSettings.getDictionaryAtPath(separatedKeys);
			}
			return dict;
		}
	}
	
	public ArrayList<Object> getArrayAtPath(String separatedKeys) {
		synchronized (this) {
			ArrayList<Object> array = (mAuxiliary != null ? mAuxiliary.getArrayAtPath(separatedKeys) : null);
			if (array == null) {
				array = mSettings.getArrayAtPath(separatedKeys);
			}
			return array;
		}
	}
	
	public String getStringAtPath(String separatedKeys) {
		synchronized (this) {
			String stringValue = (mAuxiliary != null ? mAuxiliary.getStringAtPath(separatedKeys) : null);
			if (stringValue == null) {
				stringValue = mSettings.getStringAtPath(separatedKeys);
			}
			return stringValue;
		}
	}
	
	public int getIntValueAtPath(String separatedKeys) {
		synchronized (this) {
			// A primitive result cannot signal absence, so presence is tested with getObjectAtPath
			// first; if the auxiliary layer has the key, its value wins.
			if (mAuxiliary != null && mAuxiliary.getObjectAtPath(separatedKeys) != null) {
				return mAuxiliary.getIntValueAtPath(separatedKeys);
			} else {
				return mSettings.getIntValueAtPath(separatedKeys);
			}
		}
	}
	
	/**
	 * The default is applied only by whichever layer was chosen, so a key present in the auxiliary
	 * layer never falls through to the shared one.
	 */
	public int getIntValueAtPath(String separatedKeys, int defaultValue) {
		synchronized (this) {
			if (mAuxiliary != null && mAuxiliary.getObjectAtPath(separatedKeys) != null) {
				return mAuxiliary.getIntValueAtPath(separatedKeys, defaultValue);
			} else {
				return mSettings.getIntValueAtPath(separatedKeys, defaultValue);
			}
		}
	}
	
	public float getFloatValueAtPath(String separatedKeys) {
		synchronized (this) {
			if (mAuxiliary != null && mAuxiliary.getObjectAtPath(separatedKeys) != null) {
				return mAuxiliary.getFloatValueAtPath(separatedKeys);
			} else {
				return mSettings.getFloatValueAtPath(separatedKeys);
			}
		}
	}
	
	public float getFloatValueAtPath(String separatedKeys, float defaultValue) {
		synchronized (this) {
			if (mAuxiliary != null && mAuxiliary.getObjectAtPath(separatedKeys) != null) {
				return mAuxiliary.getFloatValueAtPath(separatedKeys, defaultValue);
			} else {
				return mSettings.getFloatValueAtPath(separatedKeys, defaultValue);
			}
		}
	}
	
	public boolean getBoolValueAtPath(String separatedKeys) {
		synchronized (this) {
			if (mAuxiliary != null && mAuxiliary.getObjectAtPath(separatedKeys) != null) {
				return mAuxiliary.getBoolValueAtPath(separatedKeys);
			} else {
				return mSettings.getBoolValueAtPath(separatedKeys);
			}
		}
	}
	
	public boolean getBoolValueAtPath(String separatedKeys, boolean defaultValue) {
		synchronized (this) {
			if (mAuxiliary != null && mAuxiliary.getObjectAtPath(separatedKeys) != null) {
				return mAuxiliary.getBoolValueAtPath(separatedKeys, defaultValue);
			} else {
				return mSettings.getBoolValueAtPath(separatedKeys, defaultValue);
			}
		}
	}
	
	public String getDecryptedStringAtPath(String separatedKeys) {
		// The encoded string goes through the same layered lookup; it is base64-decoded and
		// decrypted with mCipherKey, and null is returned when the key is missing or decoding
		// yields null.
		String stringValue = getStringAtPath(separatedKeys);
		if (stringValue != null) {
			byte[] encryptedData = PapyrusEncryptedData.getDataWithBase64String(stringValue, mCipherKey);
			if (encryptedData != null) {
				return NSString.getStringWithData(encryptedData);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private PapyrusSettings getAuxiliarySettings() {
		// Uses the store catalog for an identifier, or a local "MainApp" catalog when there is
		// none.
		PapyrusCatalog catalog = getCatalogForIdentifier(mIdentifier);
		String path = catalog.getResourcePathWithName("settings.bon");
		// Without a settings.bon resource or parseable content the auxiliary layer is null, and
		// every getter uses the shared settings.
		if (path != null) {
			HashMap<String, Object> obj = (HashMap<String, Object>)BKJsonParser.parseContentsOfFile(path);
			if (obj != null) {
				return new PapyrusSettings(obj);
			}
		}
		return null;
	}

	//. 식별자(없으면 앱 ID)를 뒤집은 문자열과 원래 문자열의 MD5 해시를 암호 키로 사용한다.
	private byte[] getCipherKey() {
		BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);

		String identifier = mIdentifier;
		if (identifier == null) {
			PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
			identifier = appInfo.getAppID();
		}
		// For "abc" the digest covers "cba" then "abc"; with no identifier and no app ID nothing
		// is hashed, so all such instances share one key.
		if (identifier != null) {
			hash.updateString(NSString.getReversedString(identifier));
			hash.updateString(identifier);
		}
		
		return hash.digest();
	}
	
	private PapyrusCatalog getCatalogForIdentifier(String identifier) {
		if (identifier != null) {
			MainStore mainStore = MainStore.getMainStore();
			// Identifier "abc" looks up catalog "abc.MainApp"; the store reference is released
			// right after the lookup.
			StoreCatalog storeCatalog = mainStore.getCatalogForIdentifier(String.format("%s.MainApp", identifier));
			MainStore.releaseMainStore(mainStore);
			return storeCatalog.getCatalog();
		} else {
			return new PapyrusCatalog("MainApp");
		}
	}

	@Override
	public void didRelease() {
		// Removes the map entry under the same key rule as the accessor, so a later request builds
		// a fresh instance.
		super.didRelease();

		synchronized (sMainSettings) {
			String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
			sMainSettings.remove(key);
		}
	}
}

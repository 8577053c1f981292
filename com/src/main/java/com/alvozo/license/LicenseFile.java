/*
 * Turns a signed license properties file into a list of License objects after checking its DSA
 * signature and its expiry. loadLicenses verifies the signature before it reads any field. It then
 * parses count, class, permissions, edition, reserve time and version, and registers any server
 * licenses with the given CoreServerLicenseManager. Finally it builds either numbered licenses or
 * a billing-report pair. Two static fields hold state shared by every file loaded in the process:
 * the one license class allowed, and whether billing reports are on.
 */
package com.alvozo.license;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class LicenseFile {
	/**
	 * Hex text of an X.509-encoded DSA public key; fromHex turns it into the bytes KeyFactory
	 * reads in verifySignature.
	 */
	private static final String dsaPublicKeyHex =
		"308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952"+
		"df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fa"+
		"bfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c"+
		"24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132"+
		"f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a"+
		"2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3a"+
		"ea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613"+
		"b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f"+
		"1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3"+
		"bfecf492a03818400028180321de0b8ca4a8153e746149eab73174117044e1f1442"+
		"d857c085182b5181177aaf765cf5672a23bdc7844a919020baa6287dc8eed53464d"+
		"3bd5d9378fe0c726688b032b00cef19cabe4ef4ae8e10b5326143eb135de5849529"+
		"81de9900e6452f0beacb31c9c181268b6d1bac0d0516167b35f67d92a265221fa3d"+
		"50b3652469b";
	/**
	 * Class of the first file loaded; every later file must carry the same class, or loading
	 * fails.
	 */
	private static String licenseClass = null;
	/**
	 * Set to true by any file with BillingReport=true and not reset in this class; read through
	 * isBillingReport.
	 */
	private static boolean billingReportEnabled = false;

	public static List loadLicenses(File file, CoreServerLicenseManager proxyLicenses)
			throws IOException, LicenseException {
		FileInputStream fileInputStream =
			new FileInputStream(file);
		Properties properties = new Properties();
		properties.load(fileInputStream);
		// The whole file is rejected before any field is read if the signature does not match the
		// other properties.
		if (!verifySignature(properties))
			throw new LicenseException(
				"Invalid license file");
		String id =
			properties.getProperty("Id").trim();
		int count = 0;
		String countStr = properties.getProperty("Count");
		if (countStr != null)
			count = Integer.parseInt(countStr.trim());
		String licenseClass =
			properties.getProperty("Class","none").trim();
		// Class defaults to none, so files without a Class still take part in the one-class rule;
		// a first file with Class=A followed by one with no Class throws here.
		if ((LicenseFile.licenseClass != null)
				&& !LicenseFile.licenseClass.equals(licenseClass))
			throw new LicenseException(
				"Multiple license classes not allowed");
		LicenseFile.licenseClass = licenseClass;
		Set permissions = new TreeSet();
		String permissionStr =
			properties.getProperty("Permissions");
		if (permissionStr != null) {
			permissionStr = permissionStr.trim();
			StringTokenizer st =
				new StringTokenizer(permissionStr,",");
			while (st.hasMoreTokens())
				permissions.add(st.nextToken());
		}
		String edition = "Standard";
		String editionStr =
			properties.getProperty("Edition");
		if (editionStr != null) {
			editionStr = editionStr.trim();
			// Edition 2D, 3D or 3D+ in any letter case, or Technical in exact case, maps to
			// Technical; any other value, or no Edition, stays Standard.
			if (editionStr.toUpperCase().equals("2D")
			||  editionStr.toUpperCase().equals("3D")
			||  editionStr.toUpperCase().equals("3D+"))
				edition = "Technical";
			else if (editionStr.equals("Technical"))
				edition = "Technical";
		}
		int reserveTime = 0;
		String reserveTimeStr =
			properties.getProperty("ReserveTime");
		if (reserveTimeStr != null)
			reserveTime = Integer.parseInt(reserveTimeStr.trim());
		String version = "";
		String versionStr =
			properties.getProperty("Version");
		if (versionStr != null)
			version = versionStr.trim();
		// ExpiryDate and ExpiryPeriod are part of the signed data, so they are checked only after
		// the signature has passed.
		checkExpiry(properties, file);
		int serverCount = 0;
		String serverCountStr =
			properties.getProperty("ServerCount");
		if (serverCountStr != null)
			serverCount = Integer.parseInt(
				serverCountStr.trim());
		String serverEdition = null;
		String serverEditionStr =
			properties.getProperty("ServerEdition");
		if (serverEditionStr != null) {
			serverEditionStr = serverEditionStr.trim();
			serverEdition = new String(serverEditionStr);
		}
		// A server license is registered only when ServerCount is positive and ServerEdition is
		// present.
		if ((serverCount > 0) && (serverEdition != null))
			proxyLicenses.addServerLicense(serverEdition,
				serverCount,file);
		List licenses = new ArrayList();
		String billingReportStr =
			properties.getProperty("BillingReport");
		// Once BillingReport is present, Count is ignored and this branch returns before the
		// numbered loop. The value true yields two licenses, the file Id and "Portal License "
		// plus the edition; any other value yields an empty list.
		if (billingReportStr != null) {
			if (billingReportStr.equals("true")) {
				billingReportEnabled = true;
				licenses.add(new License(file,id,permissions,
					reserveTime,edition,version));
				licenses.add(new License(file,
					"Portal License " + edition,
					permissions,reserveTime,edition,version));
			}
			return licenses;
		}
		// Licenses are named Id-0 up to Id-(Count-1); Id=ABC with Count=3 gives ABC-0, ABC-1 and
		// ABC-2, and a missing Count gives none.
		for (int i=0; i<count; i++) {
			String licenseId = id + "-" + i;
			licenses.add(new License(file,licenseId,permissions,
				reserveTime,edition,version));
		}
		return licenses;
	}

	/** Throws when the file's ExpiryDate or ExpiryPeriod has passed. */
	static void checkExpiry(Properties properties, File file)
			throws LicenseException {
		String expiryDateStr =
			properties.getProperty("ExpiryDate");
		if (expiryDateStr != null) {
			expiryDateStr = expiryDateStr.trim();
			if (expiryDateStr != null) {
				SimpleDateFormat formatter =
					new SimpleDateFormat("yyyy.MM.dd");
				ParsePosition position =
					new ParsePosition(0);
				// The text is read as yyyy.MM.dd, giving midnight at the start of that day in the
				// default time zone; the license counts as expired from that moment.
				Date expiryDate = formatter.parse(
					expiryDateStr, position);
				Date date = new Date();
				if (date.compareTo(expiryDate) > 0)
					throw new LicenseException(
						"Expired license file");
			}
		}
		String expiryPeriodStr =
			properties.getProperty("ExpiryPeriod");
		if (expiryPeriodStr != null) {
			expiryPeriodStr = expiryPeriodStr.trim();
			if (expiryPeriodStr != null) {
				int expiryPeriod = Integer.parseInt(
					expiryPeriodStr);
				// Install time is the last-modified time of the directory that holds the license
				// file, not of the file itself.
				long installDate =
					file.getParentFile().lastModified();
				// Days become milliseconds. ExpiryPeriod=30 gives 30 * 86,400,000 = 2,592,000,000
				// ms after the install time, and the 3600L keeps the product in long arithmetic.
				long expiryDate = installDate +
					(expiryPeriod * 3600L * 24 * 1000);
				long nowDate = System.currentTimeMillis();
				if (nowDate > expiryDate)
					throw new LicenseException(
						"Expired license file");
			}
		}
	}

	/**
	 * Multiplies each byte by a and by its one-based position, then sums. Bytes are signed, so
	 * values above 127 count as negative; for bytes {1, 2} and a=3, s = 3*1*1 + 3*2*2 = 15.
	 */
	public static long weightedSum(byte bytes[], long a) {
		long s = 0;
		for (int i=0; i<bytes.length; i++) {
			s += a * bytes[i] * (i + 1);
		}
		return s;
	}

	public static boolean verifySignature(Properties properties) {
		try {
			X509EncodedKeySpec ks =
				new X509EncodedKeySpec(fromHex(dsaPublicKeyHex));
			// Both the key factory and the verifier are tied to the SUN provider. Any exception,
			// including a missing provider or a missing Signature property, is caught below and
			// reported as false.
			KeyFactory kf =
				KeyFactory.getInstance("DSA","SUN");
			PublicKey publicKey =
				kf.generatePublic(ks);
			byte bytes[] = fromHex(
				properties.getProperty("Signature"));
			Signature signer =
				Signature.getInstance("SHA1withDSA","SUN");
			signer.initVerify(publicKey);
			// The verified bytes are rebuilt from the loaded properties, so they must match
			// exactly what buildSignedData gave when the file was signed.
			signer.update(buildSignedData(properties));
			return signer.verify(bytes);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static byte[] buildSignedData(Properties properties)
			throws IOException {
		// Keys are sorted so the bytes come out in the same order whatever the hash order of the
		// Properties table.
		Set keySet =
			new TreeSet(properties.keySet());
		ByteArrayOutputStream byteOut =
			new ByteArrayOutputStream();
		DataOutputStream out =
			new DataOutputStream(byteOut);
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			if (!key.equals("Signature")) {
				// writeUTF adds a two-byte length before each string, so the signed bytes also fix
				// where each key and value starts and ends.
				out.writeUTF(key);
				out.writeUTF(properties.getProperty(key));
			}
		}
		out.flush();
		return byteOut.toByteArray();
	}

	public static String toHex(byte bytes[]) {
		String result = "";
		for (int i=0; i<bytes.length; i++) {
			result +=
				Integer.toHexString((bytes[i] >> 4) & 15);
			result +=
				Integer.toHexString((bytes[i]) & 15);
		}
		return result;
	}

	public static byte[] fromHex(String str) {
		// Reads two digits per byte and drops an odd trailing digit. Values up to ff fit because
		// the int is cast to byte, so "ff" becomes -1.
		byte bytes[] = new byte[str.length() / 2];
		for (int i=0; i<bytes.length; i++) {
			String byteStr = str.substring(i*2,i*2+2);
			bytes[i] =
				(byte)(Integer.parseInt(byteStr,16));
		}
		return bytes;
	}

	public static boolean isBillingReport() {
		return billingReportEnabled;
	}

	/**
	 * Command-line check: loads the file named by the first argument with a fresh server license
	 * manager and prints success, or the stack trace of whatever failed.
	 */
	public static void main(String argv[]) {
		try {
			loadLicenses(new File(argv[0]),
				new CoreServerLicenseManager());
			System.out.println(
				"License file verified");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

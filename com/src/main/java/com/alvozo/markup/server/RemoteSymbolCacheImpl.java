/*
 * Serves symbols to remote clients from an in-memory table of CachedSymbol entries keyed by
 * SymbolKey. The getSymbol overloads find a symbol already in the table or load it from a symbol
 * file obtained through the DocumentHandler, and in either case decode its data through
 * NativeBridge into a Layer. That Layer is returned in a SymbolInfo, together with a name and
 * description filled in when the entry lacks them. When markup is enabled, loading a file first
 * replaces [$...] variables in its text runs. A symbol whose text changed this way is stored under
 * a new timestamped key instead of the file's own key. The table, the map of issued cache IDs and
 * the shared date formatter are used by all callers of this remote object.
 */
package com.alvozo.markup.server;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.CoreServerImpl;
import com.alvozo.coreserver.RemoteSessionImpl;
import com.alvozo.coreserver.XmsConverter;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.bridge.LayerLoader;
import com.alvozo.doc2d.bridge.NativeFontServer;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.doc2d.layer.FontRegistry;
import com.alvozo.markup.MarkupBlock;
import com.alvozo.markup.MarkupElement;
import com.alvozo.markup.MarkupResult;
import com.alvozo.markup.SymbolInfo;
import com.alvozo.markup.TextRun;
import com.alvozo.serverapi.ClientFile;
import com.alvozo.serverapi.DocumentFile;
import com.alvozo.serverapi.DocumentFileClient;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.serverapi.SymbolFile;
import com.alvozo.util.SymbolKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Remote cache of symbols keyed by SymbolKey. Every lookup decodes a fresh Layer and
 * registers a new cache ID in cacheIds.
 */
public class RemoteSymbolCacheImpl extends UnicastRemoteObject implements RemoteSymbolCache {

	/**
	 * Maps each SymbolKey to its CachedSymbol; a Hashtable, so single puts and gets are
	 * synchronized, although check-then-get sequences in the lookups are not atomic.
	 */
	private Map symbols;
	DocumentHandler documentHandler;
	RemoteSessionImpl session;
	/**
	 * Shared formatter for the timestamp in keys of modified symbols; its pattern has one-second
	 * resolution, so two modified loads of the same file in the same second get equal keys and the
	 * later one replaces the earlier.
	 */
	SimpleDateFormat dateFormat;
	static FontRegistry systemFonts;
	/**
	 * Records each cache ID issued by the layer builders against the native layer ID it was
	 * created for, stored as a Long.
	 */
	Map cacheIds;

	static {
		// If this fails the error is only printed, systemFonts stays null, and every layer built
		// here gets a null font registry.
		try {
			systemFonts = new FontRegistry(new NativeFontServer());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RemoteSymbolCacheImpl(DocumentHandler documentHandler, RemoteSessionImpl session) throws RemoteException {
		symbols = new Hashtable();
		this.documentHandler = documentHandler;
		this.session = session;
		dateFormat = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
		cacheIds = new Hashtable();
	}

	//SymbolCache methods
	public void setSymbol(CachedSymbol symbol) throws RemoteException {
		// Stores the symbol under its own key, replacing any entry already held for that key.
		symbols.put(symbol.getKey(), symbol);
	}

	public CachedSymbol retrieveSymbol(SymbolKey symKey) throws RemoteException {
		// Returns the stored entry as is, without decoding a layer; null when the key is absent.
		if (symbols.containsKey(symKey))
			return (CachedSymbol)symbols.get(symKey);
		return null;
	}

	/**
	 * Serves only symbols already in the table and throws otherwise. A missing name is taken from
	 * the key text before its first colon, and a missing description is then looked up by that
	 * name, so the name must also be a valid symbol file name.
	 */
	public SymbolInfo getSymbol(SymbolKey symKey) throws RemoteException {
		CachedSymbol cachedSymbol = null;
		Layer symbolLayer = null;
		//Return the symbol if it has already been created
		if (symbols.containsKey(symKey)) {
			try {
				cachedSymbol = (CachedSymbol)symbols.get(symKey);
				symbolLayer = createLayerFromSymbol(cachedSymbol);
			}
			catch (Exception e) {
				throw new RemoteException("Could not retrieve symbol layer: " + symKey);
			}
			//check to see if we have a name for the symbol
			if (cachedSymbol.getName() == null || cachedSymbol.getName().equals(""))
				cachedSymbol.setName(nameFromKey(symKey));
			//check to see if we have a description for the symbol
			if (cachedSymbol.getDescription() == null || cachedSymbol.getDescription().equals(""))
				cachedSymbol.setDescription(fetchDescription(cachedSymbol.getName()));
			//return the information on the symbol
			return new SymbolInfo(symKey, cachedSymbol.getName(), cachedSymbol.getDescription(), symbolLayer);
		}
		throw new RemoteException("Do not have a symbol with the given key: " + symKey);
	}

	/**
	 * Resolves the file first so its key can be checked against the table. A cache miss loads the
	 * file and stores the new entry before the name and description defaults are applied, and
	 * those defaults are written into the stored entry.
	 */
	public SymbolInfo getSymbol(String fileName) throws RemoteException {
		CachedSymbol cachedSymbol = null;
		Layer symbolLayer = null;
		SymbolFile symbolFile = null;
		SymbolKey fileKey = null;
		try {
			symbolFile = documentHandler.getSymbolFile(fileName);
			fileKey = symbolFile.getKey();
		}
		catch (Exception e) {
			throw new RemoteException("Could not find symbol file: " + fileName);
		}
		//Return the symbol if it has already been created
		if (symbols.containsKey(fileKey)) {
			try {
				cachedSymbol = (CachedSymbol)symbols.get(fileKey);
				symbolLayer = createLayerFromSymbol(cachedSymbol);
			}
			catch (Exception e) {
				throw new RemoteException("Could not retrieve symbol layer: " + fileName);
			}
		}
		else {
			try {
				cachedSymbol = new CachedSymbol(fileKey, symbolFile.getSource(), symbolFile.getDescription(), null);
				symbolLayer = createLayerFromFile(symbolFile.getDocument(), cachedSymbol);
				// isModified is set by createLayerFromFile only when variable expansion changed
				// some text. Such a symbol is specific to the current variable values, so it is
				// kept under a key like "modified[name]:" plus a timestamp instead of the file's
				// key. Later lookups by file name therefore miss the table and expand again.
				if (cachedSymbol.isModified()) {
					synchronized (dateFormat) {
						fileKey = new SymbolKey("modified[" + fileName + "]:" + dateFormat.format(new Date()));
					}
					cachedSymbol.setKey(fileKey);
				}
				symbols.put(fileKey, cachedSymbol);
			}
			catch (Exception e) {
				throw new RemoteException("Could not load symbol file: " + fileName);
			}
		}
		//check to see if we have a name for the symbol
		if (cachedSymbol.getName() == null || cachedSymbol.getName().equals(""))
			cachedSymbol.setName(fileName);
		//check to see if we have a description for the symbol
		if (cachedSymbol.getDescription() == null || cachedSymbol.getDescription().equals(""))
			cachedSymbol.setDescription(fetchDescription(cachedSymbol.getName()));
		//return the information on the symbol
		return new SymbolInfo(fileKey, cachedSymbol.getName(), cachedSymbol.getDescription(), symbolLayer);
	}

	/**
	 * Same flow as the file-name overload, but returns null when the handler has no file for the
	 * ID, and a missing name is derived from the key rather than from the file.
	 */
	public SymbolInfo getSymbol(int fileId) throws RemoteException {
		CachedSymbol cachedSymbol = null;
		Layer symbolLayer = null;
		SymbolFile symbolFile = null;
		SymbolKey fileKey = null;
		try {
			symbolFile = documentHandler.getSymbolFile(fileId);
			if (symbolFile == null)
				return null;
			fileKey = symbolFile.getKey();
		}
		catch (Exception e) {
			throw new RemoteException("Could not find symbol file: " + fileId);
		}
		//Return the symbol if it has already been created
		if (symbols.containsKey(fileKey)) {
			try {
				cachedSymbol = (CachedSymbol)symbols.get(fileKey);
				symbolLayer = createLayerFromSymbol(cachedSymbol);
			}
			catch (Exception e) {
				throw new RemoteException("Could not retrieve symbol layer: " + fileId);
			}
		}
		else {
			try {
				cachedSymbol = new CachedSymbol(fileKey, symbolFile.getSource(), symbolFile.getDescription(), null);
				symbolLayer = createLayerFromFile(symbolFile.getDocument(), cachedSymbol);
				if (cachedSymbol.isModified()) {
					fileKey = new SymbolKey("modified[" + symbolFile.getSource() + "]:" + dateFormat.format(new Date()));
					cachedSymbol.setKey(fileKey);
				}
				symbols.put(fileKey, cachedSymbol);
			}
			catch (Exception e) {
				throw new RemoteException("Could not load symbol file: " + fileId);
			}
		}
		//check to see if we have a name for the symbol
		if (cachedSymbol.getName() == null || cachedSymbol.getName().equals(""))
			cachedSymbol.setName(nameFromKey(fileKey));
		//check to see if we have a description for the symbol
		if (cachedSymbol.getDescription() == null || cachedSymbol.getDescription().equals(""))
			cachedSymbol.setDescription(fetchDescription(cachedSymbol.getName()));
		//return the information on the symbol
		return new SymbolInfo(fileKey, cachedSymbol.getName(), cachedSymbol.getDescription(), symbolLayer);
	}

	/**
	 * Takes the text up to the first colon, trimmed: a key reading "valve.sym : 2" gives
	 * "valve.sym". A key without a colon makes indexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	String nameFromKey(SymbolKey key) {
		String value = key.trim();
		value = value.substring(0, value.indexOf(":")).trim();
		return value;
	}

	String fetchDescription(String fileName) throws RemoteException {
		try {
			// Any failure, including no file under that name, surfaces as a RemoteException.
			return documentHandler.getSymbolFile(fileName).getDescription();
		}
		catch (Exception e) {
			throw new RemoteException("Could not retrieve description for file: " + fileName);
		}
	}

	public SymbolKey retrieveKey(String fileName) throws RemoteException {
		SymbolKey key = null;
		try {
			key = documentHandler.getSymbolFile(fileName).getKey();
		}
		catch (Exception e) {
			throw new RemoteException("Could not retrieve symbol key for file: " + fileName);
		}
		return key;
	}

	/**
	 * Unlike the file-name overload, any failure here, including a missing file, yields null
	 * instead of an exception.
	 */
	public SymbolKey retrieveKey(int fileId) throws RemoteException {
		SymbolKey key = null;
		try {
			key = documentHandler.getSymbolFile(fileId).getKey();
		}
		catch (Exception e) {
			return null;
		}
		return key;
	}

	//Helper methods
	Layer createLayerFromFile(DocumentFile symbolDoc, CachedSymbol cachedSymbol) throws Exception {
		LayerLoader loader = null;
		String cacheID = null;
		long docID = 0L;
		byte[] filedata = null;
		//Check to see if we are doing variable resolution
		DocumentFile sdoc = null;
		boolean isMarked = false;
		CoreServerImpl server = session.getCoreServer();
		// With markup enabled and a convertible document, the document is converted, its text runs
		// in the first result have their variables expanded, and it is rebuilt as a client file
		// that keeps the original ID, name and properties. Otherwise the original document is
		// loaded unchanged.
		if (server.isMarkupEnabled()) {
			XmsConverter markup = server.getConverterFactory("xms").createConverter(documentHandler);
			if (markup.canConvert(symbolDoc)) {
				DocumentFile[] docs = new DocumentFile[1];
				docs[0] = symbolDoc;
				// Only one document is passed in, so only the first result is read.
				MarkupResult[] results = markup.convert(docs).getResults();
				MarkupBlock[] blocks = results[0].getBlocks();
				for (int i = 0; i < blocks.length; i++) {
					MarkupElement[] elems = blocks[i].getElements();
					for (int j = 0; j < elems.length; j++) {
						if (elems[j] instanceof TextRun) {
							TextRun tr = (TextRun)elems[j];
							String text = tr.getText();
							String etext = expandVariables(text);
							if (!etext.equals(text)) {
								isMarked = true;
								try {
									tr.setText(etext);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				//convert to a client file
				ClientFile[] cdocs = markup.toClientFiles(results[0].getDocument(), "", "");
				// The converted copy replaces the source even when no text changed; isMarked alone
				// records whether anything was expanded.
				sdoc = new DocumentFileClient(symbolDoc.getId(), symbolDoc.getName(), cdocs[0], symbolDoc.getProperties());
			}
		}
		if (sdoc == null)
			sdoc = symbolDoc;
		//get the source file
		File tempFile = session.getLocalFile(sdoc);
		//cache the file
		String[] fileNames = new String[1];
		Properties[] fileProperties = new Properties[1];
		fileNames[0] = tempFile.getAbsolutePath();
		fileProperties[0] = new Properties();
		// docID is obtained before the try, so a failing load skips the finally and there is no
		// document to unload.
		docID = NativeBridge.loadDocument(fileProperties[0], fileNames, fileProperties, null).getDocId();
		// The document is closed and sdoc's file cleaned up on every way out, a throw included.
		try {
			long[] layerIDs = NativeBridge.getLayers(docID, 1);
			cacheID = documentHandler.getNewCacheID(layerIDs[0], CacheUtilities.LAYER_PREFIX);
			// The cache ID is recorded before the type check, so an invalid symbol file still
			// leaves its entry in cacheIds.
			cacheIds.put(cacheID, new Long(layerIDs[0]));
			// Only layer type 0 is accepted as a symbol; the loaded Layer is then given type 1.
			if (NativeBridge.getLayerType(docID, layerIDs[0]) != 0)
				throw new RemoteException("Invalid Symbol File: " + fileNames[0]);
			filedata = NativeBridge.getLayerAsDS2(docID, layerIDs[0]);
			loader = new LayerLoader(filedata, null, layerIDs[0]);
			Layer symbolLayer = loader.load(cacheID);
			symbolLayer.setType(1);
			symbolLayer.setFonts(systemFonts);
			// The symbol form of the document is stored in the cached entry, and
			// createLayerFromSymbol later rebuilds layers from it without the file.
			InputStream source = NativeBridge.getLayerAsSymbol(docID, -1);
			SymbolData symbolData = new SymbolData();
			symbolData.read(source);
			cachedSymbol.setData(symbolData);
			// Must be set before returning, because the getSymbol callers test isModified right
			// after this call to decide whether to re-key.
			cachedSymbol.setModified(isMarked);
			return symbolLayer;
		}
		finally {
			NativeBridge.unloadDocument(docID);
			//clean up any file we created for sdoc
			sdoc.cleanup();
		}
	}

	/**
	 * Rebuilds a layer from the bytes stored by createLayerFromFile, so an entry added through
	 * setSymbol needs its data set or getData fails here.
	 */
	Layer createLayerFromSymbol(CachedSymbol symbol) throws Exception {
		LayerLoader loader = null;
		String cacheID = null;
		long docID = 0L;
		byte[] filedata = null;
		ByteArrayOutputStream symbolBytes = new ByteArrayOutputStream(2048);
		InputStream source = symbol.getData().getInputStream();
		int sizeRead = 0;
		byte[] buffer = new byte[1024];
		// Copying stops as soon as available() reports zero, so this relies on the stream
		// reporting all of its remaining bytes up front.
		while (source.available() > 0) {
			sizeRead = source.read(buffer, 0, buffer.length);
			symbolBytes.write(buffer, 0, sizeRead);
		}
		docID = NativeBridge.loadSymbol(symbolBytes.toByteArray());
		long[] layerIDs = NativeBridge.getLayers(docID, 1);
		cacheID = documentHandler.getNewCacheID(layerIDs[0], CacheUtilities.LAYER_PREFIX);
		cacheIds.put(cacheID, new Long(layerIDs[0]));
		if (NativeBridge.getLayerType(docID, layerIDs[0]) != 0) {
			// The symbol is unloaded before the throw as well as after a successful load.
			NativeBridge.unloadSymbol(docID);
			throw new RemoteException("Invalid Symbol Data : " + symbol.getKey());
		}
		filedata = NativeBridge.getLayerAsDS2(docID, layerIDs[0]);
		loader = new LayerLoader(filedata, null, layerIDs[0]);
		Layer symbolLayer = loader.load(cacheID);
		symbolLayer.setType(1);
		symbolLayer.setFonts(systemFonts);
		NativeBridge.unloadSymbol(docID);
		return symbolLayer;
	}

	/**
	 * Expands all document variables in the given text.
	 * <p>Document variables are bracketed by [$ ]
	 * @param sText The text to expand
	 * @return The expanded text
	 */
	private String expandVariables(String sText) throws Exception {
		StringBuffer sbText = new StringBuffer();
		int cndx = 0;
		int maxndx = sText.length();
		while (cndx < maxndx) {
			boolean replaced = false;
			char csym = sText.charAt(cndx);
			// A marker needs "[$" and at least one more character, and runs to the next ']'.
			// Example: "Rev [$REV] of [$X" becomes "Rev " plus the resolved value of REV plus " of
			// [$X", because the second marker has no closing bracket and is copied as is. "[$]"
			// resolves the empty name. A null value is appended as the text "null".
			if ((csym == '[') && ((cndx + 1) < maxndx) && (sText.charAt(cndx + 1) == '$') && ((cndx + 2) < maxndx)) {
				int tndx = sText.indexOf(']', cndx + 2);
				if (tndx > -1) {
					//have a variable, now try to resolve it
					String variable = sText.substring(cndx + 2, tndx);
					String value = documentHandler.resolveVariable(variable, null);
					sbText.append(value);
					replaced = true;
					cndx = tndx + 1;
				}
			}
			//just copy text
			if (!replaced) {
				sbText.append(sText.charAt(cndx));
				cndx++;
			}
		}
		return sbText.toString();
	}

}

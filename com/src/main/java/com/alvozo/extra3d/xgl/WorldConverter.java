/*
 * Parses an XGL document whose root must be WORLD and rewrites it into a two-level level-of-detail
 * form, returned as a deflate-compressed stream of compact XML. convert runs the steps in a fixed
 * order: parse, size the ID stride, hoist each object's inline mesh to WORLD behind a MESHREF,
 * move objects and meshes into a full-detail world, and order them so each mesh precedes its first
 * user. Each mesh with faces then gets a box mesh spanning its points, under an ID offset by the
 * stride. Every top-level object moves to the level-one world, and when its mesh has faces a FULL
 * reference object takes its place in the full world. Shared fields carry state between steps, so
 * the private methods depend on convert's call order.
 */
package com.alvozo.extra3d.xgl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class WorldConverter {
  Document document;
  InputStream input;

  /**
   * Largest numeric MESH ID found by scanMaxMeshId; extractMeshes numbers meshes that lack an ID
   * upward from it.
   */
  int maxMeshId = 0;
  int idStride = 10;
  Element worldElement = null;
  Element levelOneWorld = null;
  Element fullWorld = null;
  /**
   * Shared as LOD ID by a split object and its FULL reference object; incremented once per split.
   */
  int nextLodId = 1;
  /**
   * Indexed by LOD level: setupRoots puts the full world in slot 0 and the level-one world in slot
   * 1, and convert skips null slots.
   */
  Element[] levelWorlds = new Element[ 6 ];
  /**
   * Counts each OBJECT visited by addLodLevel plus each reference object it creates, and is
   * written into WORLD as the total.
   */
  int objectCount = 0;
  /**
   * IDs of faceless meshes moved unchanged to the level-one world; addLodLevel does not split
   * objects that refer to them.
   */
  HashSet meshIds = new HashSet() ;

  public WorldConverter( InputStream input) {
    this.input = input;
    objectCount = 0;
  }

  public InputStream convert() throws XglException {
    readInput();

    // Find the WORLD "tag"
    if (worldElement == null ) {                       // Find core tag
      if (!document.hasRootElement()) {
        throw new XglException("Error: DOM has no root element.");
      }

      Element testElement  =document.getRootElement();
      if ( testElement.getName().equals("WORLD") ) {
        worldElement = testElement;
      }
      else {
        throw new XglException("Error: DOM root element is not WORLD tag.");
      }
    }

    // The stride must be known before any ID is offset, and meshes must be hoisted into WORLD
    // before the move below so they travel into fullWorld with the objects.
    computeIdStride();
    extractTopLevelMeshes( worldElement );
    setupRoots();
    moveChildren( worldElement, fullWorld, 3 );
    // Placing each mesh before its first user puts a faceless mesh's ID into meshIds before the
    // loop reaches any object that uses it.
    orderMeshes( fullWorld);
    System.gc();

    // A copy is iterated because the loop removes and moves fullWorld's children, which would
    // disturb an iterator over JDOM's live child list.
    Vector children = new Vector( fullWorld.getChildren() );

    Iterator iter = children.iterator();
    Element child;

    while( iter.hasNext()) {
      child = (Element) iter.next();
      String name = child.getName();

      if (name.equals("MESH")) {                        // Top level mesh
        // The original stays in fullWorld; the level-one world gets a box mesh whose ID is the
        // original plus idStride.
        if (hasFaceData(child) ) {
          Element mesh = buildMesh( child );
          levelOneWorld.addContent( mesh );
        }
        else {
          // A faceless mesh is not boxed: it moves as is, and its ID is recorded so objects using
          // it are left unsplit.
          String idStr = child.getAttributeValue("ID");
          if ( (idStr != null) && !idStr.equals("") ) {
            meshIds.add(new Integer( idStr ) );
            fullWorld.removeContent( child );
            levelOneWorld.addContent( child);
          }
          else {
            throw new XglException("Error: A mesh is missing an ID.");
          }
        }
      }
      else if (name.equals("OBJECT")) {
        // addLodLevel detaches the object from fullWorld when it finds its mesh reference; an
        // object without one is detached here, so it can be added to the level-one world.
        addLodLevel( fullWorld, child, null);
        levelOneWorld.addContent(child.detach());
      }

    }

    addObjectCount( worldElement, objectCount);

    // Starting at 1, only the lower-detail worlds get a LOD LEVEL COMPLETE marker, appended after
    // their content.
    for (int i = 1; i < levelWorlds.length; i++ ) {
      if ( levelWorlds[i] != null) {
		addLodLevelInfo( levelWorlds[i], i);
      }
    }

    for (int i = 1; i < levelWorlds.length; i++ ) {
      if ( levelWorlds[i] != null ) {
		moveChildren( levelWorlds[i], worldElement, 0);
      }
    }
    // The full world is moved last, so in the output WORLD all lower-detail content precedes the
    // full-detail content.
    moveChildren( levelWorlds[0], worldElement, 0 );

    worldElement = null;
    levelOneWorld = null;
    fullWorld = null;
    levelWorlds = null;
    System.gc();

    InputStream result = null;
    try {
      result = serialize();
    }
    catch (java.io.IOException ioe) {
      throw new XglException(
	"Error occurred trying to write the DOM.", ioe);
    }

    document = null;
    System.gc();

    return result;
  }

  /**
   * Writes the document as compact XML through a deflate (zlib-format) stream into memory; callers
   * must inflate the returned bytes to read the XML.
   */
  private InputStream serialize() throws java.io.IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(baos) ;
    XMLOutputter outputter =new XMLOutputter( Format.getCompactFormat() );
    outputter.output( document, dos);

    document= null;
    System.gc();

    // close finishes the deflate stream, so the byte array is complete only after it.
    dos.flush();
    dos.close();

    ByteArrayInputStream result = new ByteArrayInputStream(baos.toByteArray() );
    System.gc();

    return result;
  }

  /**
   * Parses all of input into document and closes it; parser and I/O failures both become
   * XglException with the cause kept.
   */
  public void readInput() throws XglException {
    SAXBuilder builder = new SAXBuilder();
    // Do not resolve external entities from the input
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    document = null;

    try {
      document = builder.build( input );
      input.close();
    }

    catch (JDOMException je) {
      throw new XglException(
	"Error occurred while reading the XGL.", je);
    }

    catch (IOException ioe) {
      throw new XglException(
	"Error occurred while reading the XGL.", ioe);
    }

    input = null;
    System.gc();
  }

  /**
   * Moves direct children of source to the end of target in their order: move 1 takes objects, 2
   * meshes, 3 both, and 0 or any other value every element. Matches are gathered first because
   * removing them while iterating the live list would disturb the iterator.
   */
  private void moveChildren ( Element source,
			      Element target,
			      int move) {
    Vector toMove = new Vector();
    Iterator iter = source.getChildren().iterator();

    Element next;
    while (iter.hasNext() ) {
      next = (Element) iter.next();
      String elmName = next.getName();

      switch (move) {
	case 0: {
	  toMove.add(next);
	}
	break;
	case 1: {
	  if ( elmName.equals("OBJECT")) toMove.add( next );
	}
	break;
	case 2: {
	  if ( elmName.equals("MESH")) toMove.add( next );
	}
	break;
	case 3: {
	  if (elmName.equals("OBJECT") || elmName.equals("MESH") ) {
	    toMove.add( next );
	  }
	}
	break;
	default: {
	  toMove.add( next );
	}
      }
    }

    iter = toMove.iterator();

    while ( iter.hasNext() ) {
      next = (Element) iter.next();
      source.removeContent( next );
      target.addContent( next );
    }
  }

  /**
   * A copy is scanned because extractMeshes appends hoisted meshes to WORLD during the scan.
   */
  private void extractTopLevelMeshes( Element worldElement) {
    Vector children = new Vector( worldElement.getChildren() );
    Iterator iter = children.iterator();
    Element next;

    while (iter.hasNext() ) {
      next = (Element) iter.next();
      if ( next.getName().equals("OBJECT") ) {
	extractMeshes( worldElement, next);
      }
    }
  }

  /**
   * Walks object's children in order, recursing into nested objects; at the first MESH it swaps
   * the mesh for a MESHREF holding its ID, appends the mesh to mainWorld and stops. An object that
   * reaches a MESHREF first hoists none of its own meshes.
   */
  private void extractMeshes( Element mainWorld, Element object ) {
    Element next;
    Vector children = new Vector( object.getChildren() );
    Iterator iter = children.iterator();
    String name;

    while (iter.hasNext() ) {
      next = (Element) iter.next();
      name = next.getName();
      if ( name.equals("OBJECT") ) {
	extractMeshes( mainWorld, next );
      }
      else if ( name.equals("MESHREF") ) break;
      else if ( name.equals("MESH") ) {
	Element mesh = next;
	boolean hasId = false;
	int id = 0;

	String idStr = mesh.getAttributeValue("ID");
	if ( (idStr != null) && !idStr.equals("") ) {
	  id = Integer.parseInt( idStr );
	  hasId = true;
	}
	if ( !hasId ) {
	  // With 42 as the largest scanned ID, unnamed meshes get 43, 44 and so on.
	  id = ++maxMeshId;
	  mesh.setAttribute("ID", Integer.toString( id ) );
	}

	Element meshRef = new Element("MESHREF");
	meshRef.setText( Integer.toString(id) );

	// Inserting at the mesh's old content index keeps the object's child order.
	int loc  = object.indexOf(mesh);
	object.removeContent( mesh );
	object.addContent( loc, meshRef );
	mainWorld.addContent( mesh);
	break;
      }
    }

  }

  /**
   * Re-adds objects in their order, each preceded by the not-yet-placed meshes it or its nested
   * objects reference: objects A using mesh 5 and B using meshes 5 and 7 come out as 5, A, 7, B. A
   * mesh no object references is not re-added. Every MESH needs a numeric ID, or new Integer
   * throws NumberFormatException.
   */
  private void orderMeshes( Element world ) {
    Map meshs = new Hashtable();
    Vector objs = new Vector();
    Element next;
    Vector children = new Vector( world.getChildren() );
    String name;
    Iterator iter = children.iterator();

    while (iter.hasNext() ) {
      next = (Element) iter.next();
      name = next.getName();
      if ( name.equals("MESH")) {
	String idStr = next.getAttributeValue("ID");
	meshs.put( new Integer( idStr) ,
	           next );
	world.removeContent( next );
      }
      else if ( name.equals("OBJECT") ) {
	objs.add(next);
	world.removeContent( next );
      }
    }

    iter = objs.iterator();
    while (iter.hasNext() ) {
      next = (Element) iter.next();
      Vector meshRefs = collectMeshRefs( next );
      for (int i = 0; i < meshRefs.size(); i++) {
	Integer id = new Integer ( (String) meshRefs.get(i) );
	if ( meshs.containsKey(id) ) {
	  world.addContent( (Element) meshs.get(id) );
	  meshs.remove( id);
	}
      }
      world.addContent( next );
    }
  }

  /**
   * Appends a DATA marker naming the LOD level of the content before it, with level 0 written as
   * FULL.
   */
  private void addLodLevelInfo( Element world, int level) {
    Element data = new Element("DATA");
    data.setAttribute("ORG", "Northwind Labs");

    Element str = new Element("STR");
    str.setAttribute("NAME", "LOD LEVEL COMPLETE");
    if (level == 0) {
      str.setText ("FULL");
    }
    else {
      str.setText( Integer.toString(level) );
    }
    data.addContent( str );
    world.addContent( data );
  }

  private void addObjectCount( Element world, int count) {
    Element data = new Element("DATA");
    data.setAttribute("ORG", "Northwind Labs");

    Element str = new Element("STR");
    str.setAttribute("NAME", "TOTAL OBJECT COUNT");
    str.setText( Integer.toString(count) );
    data.addContent(str);
    world.addContent(data);
  }

  /**
   * Collects depth-first the first MESHREF text of obj and of each nested object met before it;
   * nested objects after that MESHREF are not visited.
   */
  private Vector collectMeshRefs( Element obj) {
    Vector result = new Vector();
    Iterator iter = obj.getChildren().iterator() ;
    String name;
    Element next;

    while ( iter.hasNext() ) {
      next = (Element) iter.next();
      name = next.getName();
      if (name.equals("OBJECT") ) {
	result.addAll(collectMeshRefs( next) );
      }
      else if (name.equals("MESHREF") ) {
	result.add(next.getText() );
	break;
      }
    }

    return result;
  }

  /**
   * Only a direct F child counts; line-only, point-only and empty meshes all give false, and faces
   * inside PATCH children are not seen.
   */
  private boolean hasFaceData ( Element mesh ) {
    Element face = mesh.getChild("F");
    if (face != null ) {
      return true;
    }
    else {
      Element line = mesh.getChild("L");
      if (line != null) {
	return false;
      }
      else {
	Element pt = mesh.getChild("PT");
	if (pt != null ) {
	  return false;
	}
      }
    }

    return false;
  }

  /**
   * Boxes every MESH child of world into levelOneWorld, which setupRoots must have created; the
   * originals stay in world.
   */
  private void convertMeshes ( Element world) throws XglException {
    java.util.Iterator iter;

    Vector children = new Vector( world.getChildren() );
    iter = children.iterator();

    while ( iter.hasNext() ) {
      Element next = (Element) iter.next();
      if ( next.getName().equals("MESH") ) {
	Element mesh = buildMesh ( next );
	levelOneWorld.addContent( mesh );
      }
    }
  }

  /**
   * Returns the first direct MAT child, otherwise the first MAT found depth-first under PATCH
   * children, or null.
   */
  private Element findMaterial( Element mesh) {
    java.util.Iterator iter = mesh.getChildren().iterator();
    Element next;

    boolean done = false;
    Element result =null;

    while ( iter.hasNext() ) {
      next = (Element) iter.next();
      if ( next.getName().equals("MAT") ) {
	done = true;
	result = next;
	break;
      }
    }

    if (done) {
      return result;
    }
    else {
      iter = mesh.getChildren().iterator();
      while (iter.hasNext() ) {
	next = (Element) iter.next();
	if ( next.getName().equals("PATCH") ) {
	  result = findMaterial( next);
	  if (result != null) {
	    return result;
	  }
	}
      }
    }

    return result;
  }

  /**
   * Looks for MATREF under the first F, then the first L, then the first PT child, then searches
   * PATCH children depth-first; null when none has one.
   */
  private Element findMatRef ( Element mesh) {
    Element result = null;
    Element next = mesh.getChild("F");
    if ( next != null) {
      result = next.getChild("MATREF");
      if ( result != null ) {
	return result;
      }
    }
    next = mesh.getChild("L");
    if (next != null) {
      result = next.getChild("MATREF");
      if ( result != null ) {
	return result;
      }
    }
    next = mesh.getChild("PT");
    if (next != null) {
      result = next.getChild("MATREF");
      if (result != null ) {
	return result;
      }
    }

    java.util.Iterator iter = mesh.getChildren().iterator();
    while ( iter.hasNext() ) {
      next = (Element) iter.next();
      if ( next.getName().equals("PATCH")) {
        result = findMatRef(next);
        if (result != null) {
	  return result;
        }
      }
    }

    return result;
  }

  /**
   * Grows box by every P point below mesh, recursing into all other children. P text must be
   * x,y,z: "1.5,-2,3" gives (1.5, -2.0, 3.0); a missing comma makes substring throw and a
   * non-number throws NumberFormatException. Only a direct SURFACE child is reported, since
   * recursive results are dropped.
   */
  private boolean extendBounds (Element mesh, BoundingBox box) {
    boolean surfaceFound = false;

    java.util.Iterator iter;

    Vector children = new Vector( mesh.getChildren() );
    iter = children.iterator();

    Element next;
    while ( iter.hasNext() ) {
      next = (Element) iter.next();
      String name = next.getName();
      if ( name.equals("P") ) {
	String pt = next.getText();
	int comma = pt.indexOf(',');
	String xStr = pt.substring( 0, comma);
	double x = Double.parseDouble(xStr);
	String remainder = pt.substring( comma+1);
	comma = remainder.indexOf(',');
	String yStr = remainder.substring( 0, comma);
	double y = Double.parseDouble(yStr);
	String zStr = remainder.substring( comma+1 );
	double z = Double.parseDouble(zStr);
	box.include( x, y, z);
      }
      else if ( name.equals("SURFACE") ) {
	surfaceFound = true;
      }
      else {
	extendBounds(next, box);
      }
    }

    return surfaceFound;
  }

  /**
   * With idStride 1000, ID 42 stays 42 at level 0 and becomes 1042 at level 1.
   */
  private int offsetId(int id, int level) {
    return  id+(idStride*level);
  }

  /**
   * Builds a MESH that is the axis-aligned box around all P points of mesh: a SURFACE, the
   * material, 8 corners, 6 axis normals and 12 triangles. The source is only read, and its MAT is
   * cloned. A source without an ID yields a mesh without one.
   */
  private Element buildMesh (Element mesh) throws XglException {
    String val;
    Element next;
    boolean hasId = false;
    boolean found = false;
    BoundingBox box = new BoundingBox(this);
    int id = 0;
    Element mat = null;

    Element matRef = new Element("MATREF");
    Element newMesh = new Element("MESH");

    val = mesh.getAttributeValue("ID");

    if ( (val != null) && !val.equals("") ) {
      id = Integer.parseInt(val);
      hasId = true;
    }
    if (hasId) newMesh.setAttribute("ID", Integer.toString( offsetId(id, 1))  );

    // An inline MAT is copied and referenced by its ID; otherwise the first MATREF in the mesh is
    // reused, and a mesh with neither is rejected.
    mat = findMaterial( mesh );
    if (mat != null) {
      found = true;
    }
    if (found) {
      int matId = 0;
      boolean hasMatId = false;

      val = mat.getAttributeValue("ID");
      if (val != null && !val.equals("")) {
	matId = Integer.parseInt(val);
	hasMatId = true;
      }

      if (hasMatId) matRef.setText( Integer.toString(matId) );
      mat = (Element) mat.clone() ;
    }
    else {
      Element matRefOrig = findMatRef( mesh );
      if (matRefOrig != null) {
	int matId = 0;
	boolean hasMatId = false;
	String matRefText = matRefOrig.getText();
	if (matRefText != null && !matRefText.equals("")) {
	  matId = Integer.parseInt(matRefText);
	  hasMatId = true;
	}
	if (hasMatId) {
	  matRef.setText( Integer.toString(matId) );
	}
      }
      else throw new XglException( "Could not find material for a mesh." );
    }

    // With no P points the box stays at the origin, so every corner becomes 0.0,0.0,0.0.
    extendBounds( mesh, box);

    Element surface = new Element("SURFACE");
    newMesh.addContent(surface);
    if (found)  newMesh.addContent( mat );

    // Corners 0-3 lie on the max-Z side and 4-7 on the min-Z side: for points (0,0,0) and (2,1,3),
    // corner 0 is 2.0,1.0,3.0 and corner 4 is 0.0,0.0,0.0.
    for (int i = 0; i < 8; i++) {
      next = new Element( "P");
      next.setAttribute("ID", Integer.toString(i) );

      String ptText = null;

      switch (i) {
	case 0: {
	  ptText = new String( "" +
            box.getMaxX() + ","  + box.getMaxY() + ","  + box.getMaxZ()) ;
	}
	break;
	case 1: {
	  ptText = new String( "" +
           box.getMinX() + ","  + box.getMaxY() + ","  + box.getMaxZ()) ;
	}
	break;
	case 2: {
	  ptText = new String( "" +
           box.getMinX() + ","  + box.getMinY() + ","  + box.getMaxZ()) ;
	}
	break;
	case 3: {
	  ptText = new String( "" +
           box.getMaxX() + ","  + box.getMinY() + ","  + box.getMaxZ()) ;
	}
	break;
	case 4: {
	  ptText = new String( "" +
           box.getMinX() + ","  + box.getMinY() + ","  + box.getMinZ()) ;
	}
	break;
	case 5: {
	  ptText = new String( "" +
           box.getMinX() + ","  + box.getMaxY() + ","  + box.getMinZ()) ;
	}
	break;
	case 6: {
	  ptText = new String( "" +
           box.getMaxX() + ","  + box.getMaxY() + ","  + box.getMinZ()) ;
	}
	break;
	case 7: {
	  ptText = new String( "" +
           box.getMaxX() + ","  + box.getMinY() + ","  + box.getMinZ()) ;
	}
	break;
      }

      next.setText( ptText );
      newMesh.addContent( next );
    }

    // Normal IDs 0 to 5 are +Z, -X, -Z, +X, +Y and -Y.
    for (int i = 0; i < 6; i++) {
      next = new Element( "N");
      next.setAttribute("ID", Integer.toString(i) );

      String ptText = null;

	switch (i) {
	case 0: {
	  ptText = new String( "0.0,0.0,1.0") ;
	}
	break;
	case 1: {
	  ptText = new String( "-1.0,0.0,0.0") ;
	}
	break;
	case 2: {
	  ptText = new String( "0.0,0.0,-1.0") ;
	}
	break;
	case 3: {
	  ptText = new String( "1.0,0.0,0.0") ;
	}
	break;
	case 4: {
	  ptText = new String( "0.0,1.0,0.0") ;
	}
	break;
	case 5: {
	  ptText = new String( "0.0,-1.0,0.0") ;
	}
	break;
      }

      next.setText( ptText );
      newMesh.addContent( next );
    }

    // Cases 2k and 2k+1 split one side's quad a,b,c,d into triangles a,b,c and c,d,a, the odd
    // cases assigning pnt3 first: cases 0 and 1 give 0,1,2 and 2,3,0 on the max-Z side with normal
    // 0.
    for (int i = 0; i < 12; i++) {
      Element face = new Element( "F");
      face.addContent( (Element) matRef.clone() );

      String pnt1 = null, pnt2 = null, pnt3 = null, nSetNum = null;

      switch (i) {
	case 0:
	  pnt1 = new String("0");
	  pnt2 = new String("1");
	  pnt3 = new String("2");
	  nSetNum = new String( "0");
	  break;
	case 1:
	  pnt3 = new String("0");
	  pnt2 = new String("3");
	  pnt1 = new String("2");
	  nSetNum = new String( "0");
	  break;
	case 2:
	  pnt1 = new String("1");
	  pnt2 = new String("5");
	  pnt3 = new String("4");
	  nSetNum = new String( "1");
	  break;
	case 3:
	  pnt3 = new String("1");
	  pnt2 = new String("2");
	  pnt1 = new String("4");
	  nSetNum = new String( "1");
	  break;
	case 4:
	  pnt1 = new String("5");
	  pnt2 = new String("6");
	  pnt3 = new String("7");
	  nSetNum = new String( "2");
	  break;
	case 5:
	  pnt3 = new String("5");
	  pnt2 = new String("4");
	  pnt1 = new String("7");
	  nSetNum = new String( "2");
	  break;
	case 6:
	  pnt1 = new String("6");
	  pnt2 = new String("0");
	  pnt3 = new String("3");
	  nSetNum = new String( "3");
	  break;
	case 7:
	  pnt3 = new String("6");
	  pnt2 = new String("7");
	  pnt1 = new String("3");
	  nSetNum = new String( "3");
	  break;
	case 8:
	  pnt1 = new String("1");
	  pnt2 = new String("0");
	  pnt3 = new String("6");
	  nSetNum = new String( "4");
	  break;
	case 9:
	  pnt3 = new String("1");
	  pnt2 = new String("5");
	  pnt1 = new String("6");
	  nSetNum = new String( "4");
	  break;
	case 10:
	  pnt1 = new String("3");
	  pnt2 = new String("2");
	  pnt3 = new String("4");
	  nSetNum = new String( "5");
	  break;
	case 11:
	  pnt3 = new String("3");
	  pnt2 = new String("7");
	  pnt1 = new String("4");
	  nSetNum = new String( "5");
	  break;
      }

      Element nref = new Element("NREF");
      nref.setText ( nSetNum );

      Element fv1 = new Element ("FV1");
      Element pref = new Element( "PREF");
      pref.setText( pnt1);
      fv1.addContent( pref );
      fv1.addContent( nref );
      face.addContent( fv1 );

      pref = new Element( "PREF");
      pref.setText(pnt2);
      Element fv2 = new Element ("FV2");
      fv2.addContent( pref );
      // Clones are needed because a JDOM element can have only one parent.
      fv2.addContent( (Element) nref.clone() );
      face.addContent( fv2 );

      pref = new Element("PREF");
      pref.setText(pnt3);
      Element fv3 = new Element ("FV3");
      fv3.addContent( pref );
      fv3.addContent( (Element) nref.clone());
      face.addContent( fv3 );

      newMesh.addContent( face );
    }

    return newMesh;
  }

  /**
   * Splits object into two LOD levels unless its mesh has no faces: its first MESHREF is
   * renumbered to the level-one box mesh, it gets DATA marking LOD LEVEL 1 with a new LOD ID, and
   * a FULL reference object takes its place in world. Nested objects are handled first by
   * recursion. Each extraLevels entry must index a non-null levelWorlds slot.
   */
  private void addLodLevel (Element world, Element object, int[] extraLevels) {
    Iterator iter ;
    Element child = null;

    String name;
    int lodId;
    int meshId = -1;

    Vector children = new Vector( object.getChildren() );
    iter = children.iterator();

    objectCount++;

    while (iter.hasNext() ) {
      child = (Element) iter.next();
      name = child.getName();
      if ( name.equals("OBJECT") ) {
	addLodLevel (world, child, extraLevels);
      }
      else if ( name.equals("MESHREF") ) {
	String meshRef = child.getText();

	// A faceless mesh was moved unchanged, so the object keeps its reference and is only removed
	// from world.
	if ( meshIds.contains( new Integer(meshRef) ) ) {
	  world.removeContent( object );
	  break;
	}
	else {
  	  meshId = Integer.parseInt( meshRef );
  	  child.setText(Integer.toString(offsetId(meshId, 1)) );
	  break;
	}
      }
    }

    // meshId stays -1 when no MESHREF was found or its mesh has no faces, so no DATA or reference
    // object is added.
    if (meshId < 0) return;

    lodId = nextLodId++;
    Element data = new Element("DATA");
    data.setAttribute("ORG","Northwind Labs");

    Element str = new Element("STR");
    str.setAttribute( "NAME", "LOD LEVEL");
    str.setText( "1" );
    data.addContent( str );

    str = new Element("STR");
    str.setAttribute( "NAME", "LOD ID" );
    str.setText( Integer.toString( lodId) );
    data.addContent( str );

    str = new Element("STR");
    str.setAttribute( "NAME", "LOD REF" );
    str.setText( "FALSE" );
    data.addContent( str );

    object.addContent( data  );

    Element refObject = buildLodObject( meshId, 0, lodId);
    int loc  = world.indexOf(object);
    world.removeContent( object );
    // A nested object stays in its parent, and its reference object goes at the end of world.
    world.addContent( (loc < 0) ? world.getContentSize() : loc, refObject);
    objectCount++;

    if (extraLevels == null) return;
    // add to lod levels...

    for (int i = 0; i < extraLevels.length; i++) {
      Element levelObj = buildLodObject( meshId, extraLevels[i], lodId);
      levelWorlds[ extraLevels[i] ].addContent( levelObj );
      objectCount++;
    }
  }

  /**
   * Builds an OBJECT holding only LOD DATA and a MESHREF to the mesh for levelNum; level 0 is
   * written as FULL and keeps the original ID, and LOD REF TRUE sets it apart from the object
   * sharing lodId, which has FALSE.
   */
  private Element buildLodObject(int meshId, int levelNum, int lodId) {
    Element result = new Element("OBJECT");

    Element data = new Element("DATA");
    data.setAttribute("ORG","Northwind Labs");

    Element str = new Element("STR");
    str.setAttribute( "NAME", "LOD LEVEL");
    String levelText;
    if (levelNum == 0) {
      levelText = new String("FULL");
    }
    else {
      levelText = Integer.toString(levelNum);
    }
    str.setText( levelText );
    data.addContent( str );

    str = new Element("STR");
    str.setAttribute( "NAME", "LOD ID" );
    str.setText( Integer.toString( lodId) );
    data.addContent( str );

    str = new Element("STR");
    str.setAttribute( "NAME", "LOD REF" );
    str.setText( "TRUE" );
    data.addContent( str );

    result.addContent( data  );

    Element meshRefEl = new Element ("MESHREF");
    meshRefEl.setText( Integer.toString( offsetId(meshId, levelNum)));
    result.addContent(meshRefEl);

    return result;
  }

  /**
   * Repeats convert's WORLD check, then creates the two detached containers for LOD levels 0 and
   * 1.
   */
  private void setupRoots() throws XglException {
    // Find the WORLD "tag"
    if (worldElement == null ) {                   // Core tag
      if (!document.hasRootElement()) {
        throw new XglException("Error: DOM has no root element.");
      }

      Element testElement  =document.getRootElement();
      if ( testElement.getName().equals("WORLD") ) {
        worldElement = testElement;
      }
      else {
        throw new XglException("Error: DOM root element is not WORLD tag.");
      }
    }

    if (worldElement != null ) {
      fullWorld = new Element("FULLWORLD");
      levelWorlds[0] = fullWorld;

      levelOneWorld = new Element("LEVELONEWORLD");
      levelWorlds[1] = levelOneWorld;
    }
  }

  /**
   * Makes idStride ten times the smallest power of ten, from 10 up, not below maxMeshId, so it
   * exceeds every scanned ID: a largest ID of 250 gives 10000, and no IDs give 100.
   */
  private void computeIdStride () {
    scanMaxMeshId( document );
    idStride = 10;
    while (idStride < maxMeshId) {
      idStride = idStride * 10;
    }
    idStride = idStride * 10;
  }

  /**
   * Only WORLD and OBJECT children are descended into. A MESH without an ID is skipped here and
   * numbered later by extractMeshes.
   */
  private void scanMaxMeshId( Object obj ) {
    if ( obj instanceof Element ) {
      Element ele = (Element) obj;
      String name = ele.getName();
      if (name.equals("MESH") && ele.getAttributeValue("ID") != null) {
        int meshId = Integer.parseInt( ele.getAttributeValue("ID") );
        if ( meshId > maxMeshId ) {
          maxMeshId = meshId;
        }
      }

      if ( name.equals("WORLD") || name.equals("OBJECT") ) {
        java.util.Iterator iter = ele.getChildren().iterator();
        while ( iter.hasNext() ) {
          scanMaxMeshId( iter.next() );
        }
	return;
      }
    }
    else if ( obj instanceof Document ) {
      Element ele = ((Document) obj).getRootElement();
      if (ele != null) {
        scanMaxMeshId( ele);
      }
    }
  }

}

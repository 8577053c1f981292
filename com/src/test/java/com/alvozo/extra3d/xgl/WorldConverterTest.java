/*
 * Runs WorldConverter on small XGL strings and parses its deflated output with JDOM. It checks the
 * order of top-level elements, the box meshes made for level one, and the refusal of a mesh with
 * no material. layout turns the result into a list of tag names, each with its mesh id, mesh
 * reference or DATA name and value attached. This lets one string comparison check the whole
 * order.
 */
package com.alvozo.extra3d.xgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class WorldConverterTest {

  /**
   * One triangle with material 0, whose points reach x 2, y 1 and z 3; its bounds are what a
   * level-one box spans.
   */
  static final String FACE = "<P ID=\"0\">0,0,0</P><P ID=\"1\">2,0,0</P><P ID=\"2\">0,1,3</P>"
    + "<F><MATREF>0</MATREF><FV1><PREF>0</PREF></FV1><FV2><PREF>1</PREF></FV2><FV3><PREF>2</PREF></FV3></F>";

  static Element convert(String xgl) throws Exception {
    WorldConverter converter = new WorldConverter(new ByteArrayInputStream(xgl.getBytes("UTF-8")));
    // convert returns a deflated stream, which must be inflated before it parses as XML.
    return new SAXBuilder().build(new InflaterInputStream(converter.convert())).getRootElement();
  }

  static String layout(Element world) {
    List names = new ArrayList();
    for (Iterator it = world.getChildren().iterator(); it.hasNext();) {
      Element e = (Element) it.next();
      String tag = e.getName();
      // An OBJECT with a direct MESHREF gets that id appended, while an object that only wraps
      // another object stays a plain OBJECT.
      if (tag.equals("MESH")) tag += e.getAttributeValue("ID");
      else if (e.getChild("MESHREF") != null) tag += e.getChildText("MESHREF");
      else if (tag.equals("DATA")) tag += "(" + e.getChild("STR").getAttributeValue("NAME") + "=" + e.getChildText("STR") + ")";
      names.add(tag);
    }
    return names.toString();
  }

  @Test
  public void worldConvertsToLevelOneThenFullDetail() throws Exception {
    String xgl = "<WORLD><BACKGROUND><BACKCOLOR>1,1,1</BACKCOLOR></BACKGROUND>"
      + "<MESH ID=\"1\"><MAT ID=\"0\"><AMB>0.2,0.2,0.2</AMB></MAT>" + FACE + "</MESH>"
      + "<MESH ID=\"2\"><P ID=\"0\">0,0,0</P><P ID=\"1\">1,1,1</P>"
      + "<L><MATREF>0</MATREF><LV1><PREF>0</PREF></LV1><LV2><PREF>1</PREF></LV2></L></MESH>"
      + "<OBJECT><MESHREF>1</MESHREF></OBJECT>"
      + "<OBJECT><MESH>" + FACE + "</MESH></OBJECT>"
      + "<OBJECT><OBJECT><MESH ID=\"5\">" + FACE + "</MESH></OBJECT></OBJECT>"
      + "<OBJECT><MESHREF>2</MESHREF></OBJECT></WORLD>";
    Element world = convert(xgl);
    assertEquals("WORLD", world.getName());
    // The unnamed mesh gets ID 6 (after the highest, 5); level-one boxes are offset by the stride 100.
    assertEquals("[BACKGROUND, DATA(TOTAL OBJECT COUNT=8),"
      + " MESH101, OBJECT101, MESH106, OBJECT106, MESH105, OBJECT, MESH2, OBJECT2, DATA(LOD LEVEL COMPLETE=1),"
      + " MESH1, OBJECT1, MESH6, OBJECT6, MESH5, OBJECT5]", layout(world));

    List children = world.getChildren();
    // Index 2 is MESH101, the level-one box for mesh 1.
    Element box = (Element) children.get(2);
    // A box has 8 corners and 12 triangles, two per face.
    assertEquals(8, box.getChildren("P").size());
    assertEquals(12, box.getChildren("F").size());
    // The first corner is the maximum of the triangle's points (2,1,3) and the fifth is the
    // minimum (0,0,0), printed as doubles.
    assertEquals("2.0,1.0,3.0", ((Element) box.getChildren("P").get(0)).getText());
    assertEquals("0.0,0.0,0.0", ((Element) box.getChildren("P").get(4)).getText());
    // The nested object keeps its place in its parent, now pointing at the level-one box.
    Element parent = (Element) children.get(7);
    assertEquals("105", parent.getChild("OBJECT").getChildText("MESHREF"));
    // Each full-detail reference object shares the LOD ID of its level-one object.
    Element full = (Element) children.get(12);
    List strs = full.getChild("DATA").getChildren("STR");
    assertEquals("FULL", ((Element) strs.get(0)).getText());
    assertEquals("1", ((Element) strs.get(1)).getText());
    assertEquals("TRUE", ((Element) strs.get(2)).getText());
  }

  @Test
  public void meshWithoutMaterialIsRefused() throws Exception {
    try {
      convert("<WORLD><MESH ID=\"1\"><P ID=\"0\">0,0,0</P><F><FV1><PREF>0</PREF></FV1></F></MESH>"
        + "<OBJECT><MESHREF>1</MESHREF></OBJECT></WORLD>");
      fail("converted a mesh without material");
    } catch (XglException expected) {
      // The refusal message must mention material somewhere after its first character.
      assertTrue(expected.getMessage().indexOf("material") > 0);
    }
  }
}

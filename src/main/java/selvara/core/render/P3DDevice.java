/*
 * Software 3D rasterizer that draws triangles into an int pixel array and shows it as an AWT
 * Image. A frame starts with beginScene, takes matrix, light, material and polygon calls, and ends
 * with endScene. Each polygon is moved by the world and view matrices, clipped against the near
 * and far planes, projected, dropped if back-facing, clipped to the screen rectangle, lit once per
 * piece and queued. endScene sorts the queue, scan-converts each triangle with a flat color or a
 * texture and a float depth buffer, and pushes the pixels to the image. Transform and polygon
 * calls made outside the beginScene/endScene pair are ignored.
 */
package selvara.core.render;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import selvara.core.math.P3DMatrix;
import selvara.core.math.P3DVector;
import selvara.core.render.exception.P3DLightAddException;
import selvara.core.render.exception.P3DNullLightException;
import selvara.core.render.exception.P3DPushPopException;

/**
 * One device owns one set of buffers and one scene in progress. endScene overwrites the raster
 * fields for every triangle, so a device draws one frame at a time.
 */
public class P3DDevice {
  /* image data */
  private MemoryImageSource mis;
  /**
   * Image built on mis, whose pixel source is fbuf, so drawing into fbuf and then calling
   * newPixels changes what img shows.
   */
  private Image img;
  /**
   * Per-pixel depth, indexed like fbuf. A pixel is written only when its stored depth is greater
   * than the incoming z, so a smaller z is nearer.
   */
  private float[] zbuf;
  /**
   * Per-pixel ARGB color, row-major with index y * width + x, holding width*height entries.
   */
  private int[] fbuf;
  private int width, height;
  /**
   * Height over width, e.g. 0.75 for 640x480. It scales projected x so that x and y end up with
   * the same pixels per unit on screen.
   */
  private float aspect;

  /* matrix */
  private P3DMatrix wM;
  /**
   * vM and pM are rebuilt from the camera and projection settings at each beginScene, while wM is
   * the current model transform that the transform methods edit.
   */
  private P3DMatrix vM;
  /**
   * Holds either a perspective or an orthographic projection, chosen by frustum.
   */
  private P3DMatrix pM;

  /* render state and camera */
  private boolean render;
  /**
   * Selects the perspective projection when true. resetDevice sets it true and nothing else in the
   * class changes it.
   */
  private boolean frustum;
  private boolean enableZbuffer;
  private boolean enablePerspectiveCorrection;
  private float fov;
  private float far;
  private float near;
  /**
   * Full-frame copy of the background color. beginScene copies it into fbuf pixel by pixel to
   * clear the frame.
   */
  private int[] clearCol;

  /* view matrix */
  private P3DVector cpos;
  /**
   * Camera target. Together with cpos and cup it feeds createViewMatrix at beginScene, and cpos
   * minus ctar also gives the view direction for specular lighting.
   */
  private P3DVector ctar;
  private P3DVector cup;

  // triangles in each scene
  private Vector<P3DTriangle> trs;
  /**
   * Material applied to triangles as they are queued. Lighting and the texture choice read it in
   * addTriangle, so a setMaterial call affects only polygons submitted after it.
   */
  private P3DMaterial material;

  /* stack */
  private P3DMatrix[] wMpp;
  /**
   * Number of matrices saved in wMpp, at most 50. pushMatrix writes at this index and popMatrix
   * reads the slot below it.
   */
  private int mc;

  /* light */
  private P3DLight[] lights;
  /**
   * Count of used slots in lights, at most 20. Only lights[0..lc-1] are read by lighting, and
   * beginScene resets the count to zero.
   */
  private int lc;

  /* buffer for triangle render */
  private P3DVertex[] ver;
  /**
   * Indices into ver. After renderTriangle, it is the topmost vertex, and il and ir are the
   * vertices that end the left and right edges.
   */
  private int it, il, ir;
  /**
   * Rounded screen rows of the top, middle and bottom vertices. Scanlines run from min up to but
   * not including max, and the edge that ends at mid is switched on that row.
   */
  private int min, mid, max;
  /**
   * Color channels and the added highlight term of the current triangle, copied from P3DTriangle
   * in endScene. Both raster paths read them.
   */
  private int tr, tg, tb, ts;
  private int fillColor;
  private boolean enableTexture;
  private int[] texel;
  /**
   * Texture wrap masks (texture width and height minus one) and the row shift for the current
   * textured triangle.
   */
  private int mwid, mhei, shift;

  /**
   * Allocates all buffers and defaults through resetDevice.
   */
  public P3DDevice(final int width, final int height) {
    resetDevice(width, height);
  }

  /**
   * Reallocates the buffers for a new size and restores every default: opaque black background,
   * camera at (0,0,-500) aimed at the origin with +Y up, a 45-degree field of view, near 20 and
   * far 20000, perspective projection, z-buffer on, perspective correction off, a fresh material,
   * an empty light list and an empty matrix stack. A new Image is created, so an Image obtained
   * earlier from getSceneImage is no longer updated.
   */
  public void resetDevice(final int width, final int height) {
    this.width = width;
    this.height = height;
    this.aspect = (float) height / width;

    this.fbuf = new int[width * height];
    this.zbuf = new float[width * height];

    // Full-buffer and animated mode let each newPixels() call push the whole of fbuf to the
    // consumers of img, instead of producing a single static frame.
    this.mis = new MemoryImageSource(width, height, fbuf, 0, width);
    mis.setFullBufferUpdates(true);
    mis.setAnimated(true);

    this.img = Toolkit.getDefaultToolkit().createImage(mis);

    // Each pixel starts as opaque black: alpha 0xff and RGB 0.
    this.clearCol = new int[width * height];
    for (int i = 0; i < width * height; i++)
      clearCol[i] = 0xff000000;
    this.frustum = true;

    this.fov = (float) Math.toRadians(45);
    this.cpos = new P3DVector(0, 0, -500);
    this.ctar = new P3DVector();
    this.cup = new P3DVector(0, 1, 0);

    this.wM = new P3DMatrix();
    this.vM = new P3DMatrix();
    this.pM = new P3DMatrix();

    this.near = 20;
    this.far = 20000;

    this.trs = new Vector<P3DTriangle>();
    this.material = new P3DMaterial();

    this.enableZbuffer = true;
    this.enablePerspectiveCorrection = false;

    this.wMpp = new P3DMatrix[50];
    this.mc = 0;

    this.lights = new P3DLight[20];
    this.lc = 0;

    System.gc();
  }

  /**
   * Converts the 0..1 color channels to bytes with rounding and clamping, then fills the clear
   * buffer. For example, r = 0.5 gives (int)(127.5 + 0.5) = 128, and r = 1.2 clamps to 255. The
   * new background shows from the next beginScene.
   */
  public void setBackground(final P3DColor c) {
    int r = (int) (c.r * 255 + 0.5f);
    int g = (int) (c.g * 255 + 0.5f);
    int b = (int) (c.b * 255 + 0.5f);

    r = (r > 255) ? 255 : (r < 0) ? 0 : r;
    g = (g > 255) ? 255 : (g < 0) ? 0 : g;
    b = (b > 255) ? 255 : (b < 0) ? 0 : b;

    Arrays.fill(clearCol, 0xff000000 | r << 16 | g << 8 | b);
  }

  public void setEnableZBuffer(final boolean enable) {
    this.enableZbuffer = enable;
  }

  public void setEnablePerspectiveCorrection(final boolean enable) {
    enablePerspectiveCorrection = enable;
  }

  /**
   * Starts a frame. It clears color and depth, drops the queued triangles, empties the matrix
   * stack and the light list, resets the world matrix to identity, and rebuilds view and
   * projection from the current camera. Lights must therefore be added before the geometry of each
   * frame. A setCamera call made after this point changes only the specular view direction until
   * the next beginScene.
   */
  public void beginScene() {
    this.render = true;

    final int size = width * height;
    for (int i = 0; i < size; i++) {
      fbuf[i] = clearCol[i];
      // Integer.MAX_VALUE as a float is far larger than the depths that clipped triangles produce,
      // so the first fragment drawn at a pixel passes the depth test.
      zbuf[i] = Integer.MAX_VALUE;
    }

    trs.clear();
    mc = 0;
    lc = 0;

    wM.setIdentity();
    createViewMatrix(vM);
    createProjectionMatrix(pM, frustum);
  }

  /**
   * Ends the frame. Later transform and polygon calls are ignored, the queued triangles are
   * ordered with P3DTriangleSort and rasterized one by one, and newPixels publishes fbuf to the
   * scene image. With the z-buffer off, the sort order alone decides which triangle ends up in
   * front.
   */
  public void endScene() {
    this.render = false;
    Collections.sort(trs, new P3DTriangleSort());
    final Iterator<P3DTriangle> i = trs.iterator();
    while (i.hasNext()) {
      final P3DTriangle t = i.next();
      // Copies this triangle's data into the shared raster fields that renderTriangle and the two
      // span fillers read.
      this.ver = t.v;
      this.tr = t.r;
      this.tg = t.g;
      this.tb = t.b;
      this.ts = t.s;
      // Flat color: each channel plus the highlight term, capped at 255. For example, tr = 200 and
      // ts = 80 give a red channel of 0xff.
      fillColor =
        0xff000000 | (Math.min(0xff, tr + ts) << 16) | (Math.min(0xff, tg + ts) << 8) | Math.min(0xff, tb + ts);
      this.enableTexture = t.tex;
      // Texture fields are refreshed only for textured triangles. Untextured ones keep the
      // previous values, which the flat path never reads.
      if (enableTexture) {
        this.texel = t.texel;
        this.mwid = t.mwid;
        this.mhei = t.mhei;
        this.shift = t.shift;
      }
      renderTriangle();
    }
    mis.newPixels();
  }

  public Image getSceneImage() {
    return img;
  }

  /**
   * Builds the rotation in a fresh identity matrix, then combines it through mulEqual with the
   * saved previous world matrix as the right-hand operand. rotateY, rotateZ, rotateAxis, translate
   * and both scale methods follow the same pattern.
   */
  public void rotateX(final float rad) {
    if (!render) return;
    // The copy is needed because wM is reset to identity before the product is formed.
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.rotateX(rad);
    wM.mulEqual(tempM);
  }

  /**
   * Saves a copy of wM on a 50-entry stack. When the stack is full, the exception is created,
   * printed and caught right here, and the call returns without saving, so callers see no error.
   */
  public void pushMatrix() {
    if (mc == 50) try {
      throw new P3DPushPopException("これ以上行列を退避出来ません");
    } catch (final P3DPushPopException e) {
      e.printStackTrace();
      return;
    }
    // A clone is stored so that later edits to wM do not change the saved entry.
    wMpp[mc] = wM.clone();
    mc++;
  }

  /**
   * Restores the most recently pushed world matrix. With an empty stack, the exception is printed
   * and wM is left unchanged. The restored matrix is cloned again, so the stack slot stays intact
   * if wM is edited afterwards.
   */
  public void popMatrix() {
    if (mc == 0) try {
      throw new P3DPushPopException("退避させた行列がありません");
    } catch (final P3DPushPopException e) {
      e.printStackTrace();
      return;
    }
    mc--;
    wM = wMpp[mc].clone();
  }

  /**
   * Appends a light reference to a 20-slot array. A 21st light in one frame is reported through a
   * printed stack trace and dropped. beginScene empties the list, so lights are added again for
   * each frame.
   */
  public void addLight(final P3DLight light) {
    if (lc == 20) try {
      throw new P3DLightAddException("これ以上ライトを追加できません");
    } catch (final P3DLightAddException e) {
      e.printStackTrace();
      return;
    }
    lights[lc] = light;
    lc++;
  }

  public void rotateY(final float rad) {
    if (!render) return;
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.rotateY(rad);
    wM.mulEqual(tempM);
  }

  public void rotateZ(final float rad) {
    if (!render) return;
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.rotateZ(rad);
    wM.mulEqual(tempM);
  }

  public void rotateAxis(final P3DVector axis, final float theta) {
    if (!render) return;
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.rotateAxis(axis, theta);
    wM.mulEqual(tempM);
  }

  /**
   * Translation, combined with the current world matrix in the same order as the rotations.
   */
  public void translate(final float moveX, final float moveY, final float moveZ) {
    if (!render) return;
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.translate(moveX, moveY, moveZ);
    wM.mulEqual(tempM);
  }

  public void scale(final float scaleX, final float scaleY, final float scaleZ) {
    if (!render) return;
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.scale(scaleX, scaleY, scaleZ);
    wM.mulEqual(tempM);
  }

  /**
   * Uniform scale, equivalent to scale(s, s, s).
   */
  public void scale(final float scaleXYZ) {
    if (!render) return;
    final P3DMatrix tempM = new P3DMatrix(wM);
    wM.setIdentity();
    wM.scale(scaleXYZ, scaleXYZ, scaleXYZ);
    wM.mulEqual(tempM);
  }

  /**
   * Stores the vectors themselves, not copies. The view matrix picks them up only at the next
   * beginScene, while lighting reads cpos and ctar whenever a triangle is queued.
   */
  public void setCamera(final P3DVector pos, final P3DVector tar, final P3DVector up) {
    this.cpos = pos;
    this.ctar = tar;
    this.cup = up;
  }

  /**
   * Sets the material for polygons queued afterwards. renderModel replaces it for each face and
   * leaves the last face's material in place.
   */
  public void setMaterial(final P3DMaterial mat) {
    this.material = mat;
  }

  /**
   * Builds a look-at view matrix. z is the unit direction from camera to target, x is up crossed
   * with z, and y is z crossed with x, which gives an orthonormal basis when up is not parallel to
   * the view direction. The axes go in the columns and the translation in the fourth row, the
   * layout for row vectors multiplied on the left.
   */
  private void createViewMatrix(final P3DMatrix viewM) {
    final P3DVector z = ctar.sub(cpos);
    z.normalize();

    final P3DVector x = cup.cross(z);
    x.normalize();

    final P3DVector y = z.cross(x);

    // The fourth row moves the camera to the origin. For the default camera at (0,0,-500) aimed at
    // the origin, z = (0,0,1) and -z·cpos = 500, so the world origin ends up at view depth 500.
    viewM.set(x.x, y.x, z.x, 0,
              x.y, y.y, z.y, 0,
              x.z, y.z, z.z, 0,
              -x.dot(cpos), -y.dot(cpos), -z.dot(cpos), 1);
  }

  private void createProjectionMatrix(final P3DMatrix projM, final boolean perspective) {
    if (perspective) {
      // cot is the focal scale. With the default 45-degree field of view, tan(22.5°) ≈ 0.414, so
      // cot ≈ 2.414. On a 640x480 device w = 0.75 × 2.414 ≈ 1.81.
      final float cot = 1 / (float) Math.tan(fov / 2);
      final float w = aspect * cot;
      final float h = cot;
      // The 1 in the third row copies view z into w. After the divide, (z·ffn − near·ffn)/z is 0
      // at z = near and 1 at z = far.
      final float ffn = far / (far - near);

      projM.set(w, 0, 0, 0,
                0, h, 0, 0,
                0, 0, ffn, 1,
                0, 0, -near * ffn, 0);
    } else {
      // Orthographic branch. x and y are scaled so that a span of width (or height) view units
      // fills the screen; for example, view x = 320 on a 640-wide device maps to 1. Depth maps
      // linearly, so near gives 0 and far gives 1.
      final float w = 2.0f / width;
      final float h = 2.0f / height;
      final float nnf = near / (near - far);
      final float ifn = 1 / (far - near);

      projM.set(w, 0, 0, 0,
                0, h, 0, 0,
                0, 0, ifn, 0,
                0, 0, nnf, 1);
    }
  }

  // render poly
  public void renderPolygon(final P3DVertex v1, final P3DVertex v2, final P3DVertex v3) {
    // Triangles submitted outside beginScene/endScene are discarded.
    if (!render) return;
    preAddTriangle(new P3DVertex[] {v1, v2, v3});
  }

  /**
   * Splits the quad along the diagonal v1–v3 into (v1,v2,v3) and (v1,v3,v4), so the vertices are
   * taken in order around the quad's outline. v1 and v3 go through the pipeline twice.
   */
  public void renderPolygon(final P3DVertex v1, final P3DVertex v2, final P3DVertex v3, final P3DVertex v4) {
    if (!render) return;
    preAddTriangle(new P3DVertex[] {v1, v2, v3});
    preAddTriangle(new P3DVertex[] {v1, v3, v4});
  }

  /**
   * Queues an axis-aligned box centered on the model origin as six quads. Each face lists its
   * corners in the order that back-face culling uses to decide the visible side. Each face is
   * mapped to the full 0..1 texture square.
   */
  public void renderBox(final float width, final float height, final float depth) {
    renderPolygon(
      new P3DVertex(
        new P3DVector(-width / 2, -height / 2, -depth / 2),
        0, 0),
      new P3DVertex(
        new P3DVector(width / 2, -height / 2, -depth / 2),
        1, 0),
      new P3DVertex(
        new P3DVector(width / 2, height / 2, -depth / 2),
        1, 1),
      new P3DVertex(
        new P3DVector(-width / 2, height / 2, -depth / 2),
        0, 1));
    renderPolygon(
      new P3DVertex(
        new P3DVector(width / 2, -height / 2, depth / 2),
        0, 0),
      new P3DVertex(
        new P3DVector(-width / 2, -height / 2, depth / 2),
        1, 0),
      new P3DVertex(
        new P3DVector(-width / 2, height / 2, depth / 2),
        1, 1),
      new P3DVertex(
        new P3DVector(width / 2, height / 2, depth / 2),
        0, 1));
    renderPolygon(
      new P3DVertex(
        new P3DVector(-width / 2, -height / 2, -depth / 2),
        0, 0),
      new P3DVertex(
        new P3DVector(-width / 2, height / 2, -depth / 2),
        1, 0),
      new P3DVertex(
        new P3DVector(-width / 2, height / 2, depth / 2),
        1, 1),
      new P3DVertex(
        new P3DVector(-width / 2, -height / 2, depth / 2),
        0, 1));
    renderPolygon(
      new P3DVertex(
        new P3DVector(width / 2, height / 2, -depth / 2),
        0, 0),
      new P3DVertex(
        new P3DVector(width / 2, -height / 2, -depth / 2),
        1, 0),
      new P3DVertex(
        new P3DVector(width / 2, -height / 2, depth / 2),
        1, 1),
      new P3DVertex(
        new P3DVector(width / 2, height / 2, depth / 2),
        0, 1));
    renderPolygon(
      new P3DVertex(
        new P3DVector(-width / 2, height / 2, -depth / 2),
        0, 0),
      new P3DVertex(
        new P3DVector(width / 2, height / 2, -depth / 2),
        1, 0),
      new P3DVertex(
        new P3DVector(width / 2, height / 2, depth / 2),
        1, 1),
      new P3DVertex(
        new P3DVector(-width / 2, height / 2, depth / 2),
        0, 1));
    renderPolygon(
      new P3DVertex(
        new P3DVector(width / 2, -height / 2, -depth / 2),
        0, 0),
      new P3DVertex(
        new P3DVector(-width / 2, -height / 2, -depth / 2),
        1, 0),
      new P3DVertex(
        new P3DVector(-width / 2, -height / 2, depth / 2),
        1, 1),
      new P3DVertex(
        new P3DVector(width / 2, -height / 2, depth / 2),
        0, 1));
  }

  /**
   * Queues every face of the model with that face's own material. Faces with 3 or 4 vertex indices
   * become triangles or quads; other sizes are skipped. uv[i] holds the face's texture coordinates
   * as one u,v pair per corner.
   */
  public void renderModel(final P3DModel m) {
    final int len = m.faces.length;
    for (int i = 0; i < len; i++) {
      material = m.mats[m.matn[i]];
      if (m.faces[i].length == 3) {
        P3DVertex v1, v2, v3;
        v1 = m.vertexes[m.faces[i][0]];
        v2 = m.vertexes[m.faces[i][1]];
        v3 = m.vertexes[m.faces[i][2]];
        // The face's UVs are written onto the model's shared vertex objects, so a vertex used by
        // several faces carries the last face's UVs afterwards. The clones passed on hold this
        // face's values, and the pipeline writes positions and screen data into those clones
        // rather than into the model's vertices.
        v1.u = m.uv[i][0];
        v1.v = m.uv[i][1];
        v2.u = m.uv[i][2];
        v2.v = m.uv[i][3];
        v3.u = m.uv[i][4];
        v3.v = m.uv[i][5];
        renderPolygon(v1.clone(), v2.clone(), v3.clone());
      } else if (m.faces[i].length == 4) {
        P3DVertex v1, v2, v3, v4;
        v1 = m.vertexes[m.faces[i][0]];
        v2 = m.vertexes[m.faces[i][1]];
        v3 = m.vertexes[m.faces[i][2]];
        v4 = m.vertexes[m.faces[i][3]];
        v1.u = m.uv[i][0];
        v1.v = m.uv[i][1];
        v2.u = m.uv[i][2];
        v2.v = m.uv[i][3];
        v3.u = m.uv[i][4];
        v3.v = m.uv[i][5];
        v4.u = m.uv[i][6];
        v4.v = m.uv[i][7];
        renderPolygon(v1.clone(), v2.clone(), v3.clone(), v4.clone());
      }
    }
  }

  /**
   * Entry to the pipeline for one triangle. Arrays of any other length are dropped.
   */
  private void preAddTriangle(final P3DVertex[] v) {
    if (v.length == 3) {
      addTriangle(v, 0);
    }
  }

  /**
   * Three-stage triangle pipeline driven by the clippers. Step 0 transforms to world and view
   * space and hands off to near/far clipping, which calls step 1 for each piece. Step 1 projects,
   * culls and calls screen clipping, which calls step 2 for each final piece. Step 2 lights the
   * piece and queues it, so one triangle can fan out into several queued triangles.
   */
  private void addTriangle(final P3DVertex[] vertexes, final int step) {
    switch (step) {
      case 0:
        transformWV(vertexes);
        clipNearFar(vertexes, 0);
        break;
      case 1:
        // Decided here, before transformPS, because projection computes texture coordinates only
        // when texturing is on. Step 2 reads the same field to choose the kind of triangle.
        enableTexture = material.texture.loaded && material.texture.enable;
        transformPS(vertexes);
        // Normal of the triangle in screen space. Its z sign reflects the winding after projection
        // and the y flip, and triangles with negative z are culled before screen clipping spends
        // work on them.
        final P3DVector normal =
          calcNormal(
            vertexes[0].sx, vertexes[0].sy, vertexes[0].sz,
            vertexes[1].sx, vertexes[1].sy, vertexes[1].sz,
            vertexes[2].sx, vertexes[2].sy, vertexes[2].sz);
        // back face culling
        if (normal.z < 0) break;
        clipScreen(vertexes, true, true, true, true);
        break;
      case 2:
        // Lighting uses the world-space normal and center of the clipped piece, so each piece of a
        // split triangle is lit separately and gets one color.
        final P3DColor fill =
          lighting(calcNormal(vertexes[0].wpos, vertexes[1].wpos, vertexes[2].wpos),
                   calcCenter(vertexes[0].wpos, vertexes[1].wpos, vertexes[2].wpos));
        // Texture width and height minus one are passed as wrap masks. An untextured triangle gets
        // null and -1 in their place.
        if (enableTexture) trs.add(new P3DTriangle(vertexes, fill,
                                                   true, material.texture.texel,
                                                   material.texture.width - 1,
                                                   material.texture.height - 1,
                                                   material.texture.shift));
        else trs.add(new P3DTriangle(vertexes, fill, false, null, -1, -1, -1));
        break;
    }
  }

  /**
   * Step 0 clips against the near plane and step 1 against the far plane, both in view space.
   * state sets bit 0, 1 or 2 when vertex 0, 1 or 2 is outside. One vertex outside leaves a quad
   * that is split into two triangles, and two outside leave one triangle. State 7 matches no case,
   * so a fully outside triangle is dropped. Each new array lists its vertices in the original
   * winding order.
   */
  private void clipNearFar(final P3DVertex[] v, final int step) {
    if (step == 0) {
      int state = 0;
      // Near test on view-space z: a vertex closer than near is outside. If only vertices 0 and 2
      // are closer, state is 0x01 + 0x04 = 5.
      if (v[0].vpos.z < near) state += 0x01;
      if (v[1].vpos.z < near) state += 0x02;
      if (v[2].vpos.z < near) state += 0x04;
      switch (state) {
        case 0:// passed
          clipNearFar(v, 1);
          break;
        case 1: {
          final P3DVertex c1 = clipNear(v[0], v[1]);
          final P3DVertex c2 = clipNear(v[0], v[2]);
          clipNearFar(new P3DVertex[] {c1, v[1], v[2]}, 1);
          clipNearFar(new P3DVertex[] {c1, v[2], c2}, 1);
          break;
        }
        case 2: {
          final P3DVertex c1 = clipNear(v[1], v[0]);
          final P3DVertex c2 = clipNear(v[1], v[2]);
          clipNearFar(new P3DVertex[] {c1, c2, v[2]}, 1);
          clipNearFar(new P3DVertex[] {c1, v[2], v[0]}, 1);
          break;
        }
        case 3: {
          final P3DVertex c1 = clipNear(v[0], v[2]);
          final P3DVertex c2 = clipNear(v[1], v[2]);
          clipNearFar(new P3DVertex[] {c1, c2, v[2]}, 1);
          break;
        }
        case 4: {
          final P3DVertex c1 = clipNear(v[2], v[0]);
          final P3DVertex c2 = clipNear(v[2], v[1]);
          clipNearFar(new P3DVertex[] {v[0], v[1], c2}, 1);
          clipNearFar(new P3DVertex[] {v[0], c2, c1}, 1);
          break;
        }
        case 5: {
          final P3DVertex c1 = clipNear(v[0], v[1]);
          final P3DVertex c2 = clipNear(v[2], v[1]);
          clipNearFar(new P3DVertex[] {c1, v[1], c2}, 1);
          break;
        }
        case 6: {
          final P3DVertex c1 = clipNear(v[1], v[0]);
          final P3DVertex c2 = clipNear(v[2], v[0]);
          clipNearFar(new P3DVertex[] {v[0], c1, c2}, 1);
          break;
        }
      }
    } else if (step == 1) {
      // Far test. Pieces from the near stage are checked again, so a triangle crossing both planes
      // can become up to four pieces.
      int state = 0;
      if (v[0].vpos.z > far) state += 0x01;
      if (v[1].vpos.z > far) state += 0x02;
      if (v[2].vpos.z > far) state += 0x04;
      switch (state) {
        case 0:// passed
          addTriangle(v, 1);
          break;
        case 1: {
          final P3DVertex c1 = clipFar(v[0], v[1]);
          final P3DVertex c2 = clipFar(v[0], v[2]);
          addTriangle(new P3DVertex[] {c1, v[1], v[2]}, 1);
          addTriangle(new P3DVertex[] {c1, v[2], c2}, 1);
          break;
        }
        case 2: {
          final P3DVertex c1 = clipFar(v[1], v[0]);
          final P3DVertex c2 = clipFar(v[1], v[2]);
          addTriangle(new P3DVertex[] {c1, c2, v[2]}, 1);
          addTriangle(new P3DVertex[] {c1, v[2], v[0]}, 1);
          break;
        }
        case 3: {
          final P3DVertex c1 = clipFar(v[0], v[2]);
          final P3DVertex c2 = clipFar(v[1], v[2]);
          addTriangle(new P3DVertex[] {c1, c2, v[2]}, 1);
          break;
        }
        case 4: {
          final P3DVertex c1 = clipFar(v[2], v[0]);
          final P3DVertex c2 = clipFar(v[2], v[1]);
          addTriangle(new P3DVertex[] {v[0], v[1], c2}, 1);
          addTriangle(new P3DVertex[] {v[0], c2, c1}, 1);
          break;
        }
        case 5: {
          final P3DVertex c1 = clipFar(v[0], v[1]);
          final P3DVertex c2 = clipFar(v[2], v[1]);
          addTriangle(new P3DVertex[] {c1, v[1], c2}, 1);
          break;
        }
        case 6: {
          final P3DVertex c1 = clipFar(v[1], v[0]);
          final P3DVertex c2 = clipFar(v[2], v[0]);
          addTriangle(new P3DVertex[] {v[0], c1, c2}, 1);
          break;
        }
      }
    }
  }

  /**
   * Clips in screen pixels against x = 0, x = width, y = 0 and y = height, in that order. The
   * flags say which edges remain, and each stage recurses with its own flag cleared. Called with
   * all four flags set, as addTriangle does, every surviving piece reaches the bottom stage. The
   * state bits and splits follow the same table as clipNearFar, and a triangle wholly outside any
   * one edge is dropped.
   */
  private void clipScreen(final P3DVertex[] v, final boolean l, final boolean r, final boolean t, final boolean b) {
    if (l) {
      int state = 0;
      if (v[0].sx < 0) state += 0x01;
      if (v[1].sx < 0) state += 0x02;
      if (v[2].sx < 0) state += 0x04;
      switch (state) {
        case 0:// passed
          clipScreen(v, false, true, true, true);
          return;
        case 1: {
          final P3DVertex c1 = clipLeft(v[0], v[1]);
          final P3DVertex c2 = clipLeft(v[0], v[2]);
          clipScreen(new P3DVertex[] {c1, v[1], v[2]}, false, true, true, true);
          clipScreen(new P3DVertex[] {c1, v[2], c2}, false, true, true, true);
          return;
        }
        case 2: {
          final P3DVertex c1 = clipLeft(v[1], v[0]);
          final P3DVertex c2 = clipLeft(v[1], v[2]);
          clipScreen(new P3DVertex[] {c1, c2, v[2]}, false, true, true, true);
          clipScreen(new P3DVertex[] {c1, v[2], v[0]}, false, true, true, true);
          return;
        }
        case 3: {
          final P3DVertex c1 = clipLeft(v[0], v[2]);
          final P3DVertex c2 = clipLeft(v[1], v[2]);
          clipScreen(new P3DVertex[] {c1, c2, v[2]}, false, true, true, true);
          return;
        }
        case 4: {
          final P3DVertex c1 = clipLeft(v[2], v[0]);
          final P3DVertex c2 = clipLeft(v[2], v[1]);
          clipScreen(new P3DVertex[] {v[0], v[1], c2}, false, true, true, true);
          clipScreen(new P3DVertex[] {v[0], c2, c1}, false, true, true, true);
          return;
        }
        case 5: {
          final P3DVertex c1 = clipLeft(v[0], v[1]);
          final P3DVertex c2 = clipLeft(v[2], v[1]);
          clipScreen(new P3DVertex[] {c1, v[1], c2}, false, true, true, true);
          return;
        }
        case 6: {
          final P3DVertex c1 = clipLeft(v[1], v[0]);
          final P3DVertex c2 = clipLeft(v[2], v[0]);
          clipScreen(new P3DVertex[] {v[0], c1, c2}, false, true, true, true);
          return;
        }
        case 7:// all outside
          return;
      }
    }
    if (r) {
      int state = 0;
      if (v[0].sx >= width) state += 0x01;
      if (v[1].sx >= width) state += 0x02;
      if (v[2].sx >= width) state += 0x04;
      switch (state) {
        case 0:// passed
          clipScreen(v, false, false, true, true);
          return;
        case 1: {
          final P3DVertex c1 = clipRight(v[0], v[1]);
          final P3DVertex c2 = clipRight(v[0], v[2]);
          clipScreen(new P3DVertex[] {c1, v[1], v[2]}, false, false, true, true);
          clipScreen(new P3DVertex[] {c1, v[2], c2}, false, false, true, true);
          return;
        }
        case 2: {
          final P3DVertex c1 = clipRight(v[1], v[0]);
          final P3DVertex c2 = clipRight(v[1], v[2]);
          clipScreen(new P3DVertex[] {c1, c2, v[2]}, false, false, true, true);
          clipScreen(new P3DVertex[] {c1, v[2], v[0]}, false, false, true, true);
          return;
        }
        case 3: {
          final P3DVertex c1 = clipRight(v[0], v[2]);
          final P3DVertex c2 = clipRight(v[1], v[2]);
          clipScreen(new P3DVertex[] {c1, c2, v[2]}, false, false, true, true);
          return;
        }
        case 4: {
          final P3DVertex c1 = clipRight(v[2], v[0]);
          final P3DVertex c2 = clipRight(v[2], v[1]);
          clipScreen(new P3DVertex[] {v[0], v[1], c2}, false, false, true, true);
          clipScreen(new P3DVertex[] {v[0], c2, c1}, false, false, true, true);
          return;
        }
        case 5: {
          final P3DVertex c1 = clipRight(v[0], v[1]);
          final P3DVertex c2 = clipRight(v[2], v[1]);
          clipScreen(new P3DVertex[] {c1, v[1], c2}, false, false, true, true);
          return;
        }
        case 6: {
          final P3DVertex c1 = clipRight(v[1], v[0]);
          final P3DVertex c2 = clipRight(v[2], v[0]);
          clipScreen(new P3DVertex[] {v[0], c1, c2}, false, false, true, true);
          return;
        }
        case 7:// all outside
          return;
      }
    }
    if (t) {
      int state = 0;
      if (v[0].sy < 0) state += 0x01;
      if (v[1].sy < 0) state += 0x02;
      if (v[2].sy < 0) state += 0x04;
      switch (state) {
        case 0:// passed
          clipScreen(v, false, false, false, true);
          return;
        case 1: {
          final P3DVertex c1 = clipTop(v[0], v[1]);
          final P3DVertex c2 = clipTop(v[0], v[2]);
          clipScreen(new P3DVertex[] {c1, v[1], v[2]}, false, false, false, true);
          clipScreen(new P3DVertex[] {c1, v[2], c2}, false, false, false, true);
          return;
        }
        case 2: {
          final P3DVertex c1 = clipTop(v[1], v[0]);
          final P3DVertex c2 = clipTop(v[1], v[2]);
          clipScreen(new P3DVertex[] {c1, c2, v[2]}, false, false, false, true);
          clipScreen(new P3DVertex[] {c1, v[2], v[0]}, false, false, false, true);
          return;
        }
        case 3: {
          final P3DVertex c1 = clipTop(v[0], v[2]);
          final P3DVertex c2 = clipTop(v[1], v[2]);
          clipScreen(new P3DVertex[] {c1, c2, v[2]}, false, false, false, true);
          return;
        }
        case 4: {
          final P3DVertex c1 = clipTop(v[2], v[0]);
          final P3DVertex c2 = clipTop(v[2], v[1]);
          clipScreen(new P3DVertex[] {v[0], v[1], c2}, false, false, false, true);
          clipScreen(new P3DVertex[] {v[0], c2, c1}, false, false, false, true);
          return;
        }
        case 5: {
          final P3DVertex c1 = clipTop(v[0], v[1]);
          final P3DVertex c2 = clipTop(v[2], v[1]);
          clipScreen(new P3DVertex[] {c1, v[1], c2}, false, false, false, true);
          return;
        }
        case 6: {
          final P3DVertex c1 = clipTop(v[1], v[0]);
          final P3DVertex c2 = clipTop(v[2], v[0]);
          clipScreen(new P3DVertex[] {v[0], c1, c2}, false, false, false, true);
          return;
        }
        case 7:// all outside
          return;
      }
    }
    // The last stage hands pieces straight to step 2 instead of recursing. State 7 matches no
    // case, so the piece is dropped.
    if (b) {
      int state = 0;
      if (v[0].sy >= height) state += 0x01;
      if (v[1].sy >= height) state += 0x02;
      if (v[2].sy >= height) state += 0x04;
      switch (state) {
        case 0:// passed
          addTriangle(v, 2);
          break;
        case 1: {
          final P3DVertex c1 = clipBottom(v[0], v[1]);
          final P3DVertex c2 = clipBottom(v[0], v[2]);
          addTriangle(new P3DVertex[] {c1, v[1], v[2]}, 2);
          addTriangle(new P3DVertex[] {c1, v[2], c2}, 2);
          break;
        }
        case 2: {
          final P3DVertex c1 = clipBottom(v[1], v[0]);
          final P3DVertex c2 = clipBottom(v[1], v[2]);
          addTriangle(new P3DVertex[] {c1, c2, v[2]}, 2);
          addTriangle(new P3DVertex[] {c1, v[2], v[0]}, 2);
          break;
        }
        case 3: {
          final P3DVertex c1 = clipBottom(v[0], v[2]);
          final P3DVertex c2 = clipBottom(v[1], v[2]);
          addTriangle(new P3DVertex[] {c1, c2, v[2]}, 2);
          break;
        }
        case 4: {
          final P3DVertex c1 = clipBottom(v[2], v[0]);
          final P3DVertex c2 = clipBottom(v[2], v[1]);
          addTriangle(new P3DVertex[] {v[0], v[1], c2}, 2);
          addTriangle(new P3DVertex[] {v[0], c2, c1}, 2);
          break;
        }
        case 5: {
          final P3DVertex c1 = clipBottom(v[0], v[1]);
          final P3DVertex c2 = clipBottom(v[2], v[1]);
          addTriangle(new P3DVertex[] {c1, v[1], c2}, 2);
          break;
        }
        case 6: {
          final P3DVertex c1 = clipBottom(v[1], v[0]);
          final P3DVertex c2 = clipBottom(v[2], v[0]);
          addTriangle(new P3DVertex[] {v[0], c1, c2}, 2);
          break;
        }
      }
    }
  }

  /**
   * Returns the point on segment nc→c where view z equals near, with t measured from nc. For c.z =
   * 10, nc.z = 30 and near = 20, t = (20 − 30)/(10 − 30) = 0.5, the midpoint. The equal-z guard
   * avoids a division by zero and returns c unchanged.
   */
  private P3DVertex clipNear(final P3DVertex c, final P3DVertex nc) {
    if (c.vpos.z - nc.vpos.z == 0) return c;
    final float t = (near - nc.vpos.z) / (c.vpos.z - nc.vpos.z);
    return getClipVertex(c, nc, t);
  }

  /**
   * Same as clipNear, for the far plane.
   */
  private P3DVertex clipFar(final P3DVertex c, final P3DVertex nc) {
    if (c.vpos.z - nc.vpos.z == 0) return c;
    final float t = (far - nc.vpos.z) / (c.vpos.z - nc.vpos.z);
    return getClipVertex(c, nc, t);
  }

  /**
   * Screen-space version: t places the new vertex at sx = 0. clipRight, clipTop and clipBottom do
   * the same for sx = width, sy = 0 and sy = height. For example, c.sx = −20 and nc.sx = 60 give t
   * = −60/−80 = 0.75, and sx = (−80)(0.75) + 60 = 0.
   */
  private P3DVertex clipLeft(final P3DVertex c, final P3DVertex nc) {
    if (c.sx - nc.sx == 0) return c;
    final float t = (-nc.sx) / (c.sx - nc.sx);
    return getClipVertex(c, nc, t);
  }

  private P3DVertex clipRight(final P3DVertex c, final P3DVertex nc) {
    if (c.sx - nc.sx == 0) return c;
    final float t = (width - nc.sx) / (c.sx - nc.sx);
    return getClipVertex(c, nc, t);
  }

  private P3DVertex clipTop(final P3DVertex c, final P3DVertex nc) {
    if (c.sy - nc.sy == 0) return c;
    final float t = (-nc.sy) / (c.sy - nc.sy);
    return getClipVertex(c, nc, t);
  }

  private P3DVertex clipBottom(final P3DVertex c, final P3DVertex nc) {
    if (c.sy - nc.sy == 0) return c;
    final float t = (height - nc.sy) / (c.sy - nc.sy);
    return getClipVertex(c, nc, t);
  }

  /**
   * Builds a new vertex at fraction t from nc toward c by linearly interpolating every attribute:
   * all position stages, screen coordinates, normal, raw and scaled texture coordinates, and
   * color. invW is carried only with perspective correction on, the only case in which the
   * textured span filler reads it.
   */
  private P3DVertex getClipVertex(final P3DVertex c, final P3DVertex nc, final float t) {
    final P3DVertex ret = new P3DVertex();
    ret.position = (c.position.sub(nc.position)).mul(t).add(nc.position);
    ret.wpos = (c.wpos.sub(nc.wpos)).mul(t).add(nc.wpos);
    ret.vpos = (c.vpos.sub(nc.vpos)).mul(t).add(nc.vpos);
    ret.ppos = (c.ppos.sub(nc.ppos)).mul(t).add(nc.ppos);
    ret.sx = (c.sx - nc.sx) * t + nc.sx;
    ret.sy = (c.sy - nc.sy) * t + nc.sy;
    ret.sz = (c.sz - nc.sz) * t + nc.sz;
    ret.nor = (c.nor.sub(nc.nor)).mul(t).add(nc.nor);
    ret.u = (c.u - nc.u) * t + nc.u;
    ret.v = (c.v - nc.v) * t + nc.v;
    ret.tu = (c.tu - nc.tu) * t + nc.tu;
    ret.tv = (c.tv - nc.tv) * t + nc.tv;
    ret.c.r = (c.c.r - nc.c.r) * t + nc.c.r;
    ret.c.g = (c.c.g - nc.c.g) * t + nc.c.g;
    ret.c.b = (c.c.b - nc.c.b) * t + nc.c.b;
    if (enablePerspectiveCorrection) {
      ret.invW = (c.invW - nc.invW) * t + nc.invW;
    }
    return ret;
  }

  /**
   * World and view transforms of the three vertices, writing wpos and vpos into the vertex objects
   * passed in.
   */
  private void transformWV(final P3DVertex[] v) {
    for (int i = 0; i < 3; i++) {
      v[i].wpos = wM.mul(v[i].position);
      v[i].vpos = vM.mul(v[i].wpos);
    }
  }

  /**
   * Projects each vertex, divides by w into normalized coordinates, computes texture coordinates
   * in texels, and maps the result to pixels. With perspective correction, u·invW and v·invW are
   * stored so that they can be interpolated linearly on screen and divided by the interpolated
   * invW at each pixel.
   */
  private void transformPS(final P3DVertex[] v) {
    for (int i = 0; i < 3; i++) {
      v[i].ppos = pM.mul(v[i].vpos);
      v[i].sx = v[i].ppos.x;
      v[i].sy = v[i].ppos.y;
      v[i].sz = v[i].ppos.z;

      // homogenious
      final float invW = 1 / v[i].ppos.w;
      // invW is kept on the vertex because the textured span filler interpolates it.
      v[i].invW = invW;
      v[i].sx *= invW;
      v[i].sy *= invW;
      v[i].sz *= invW;

      if (enableTexture) {
        if (enablePerspectiveCorrection) {
          // Texel scaling example: u = 0.5 on a 256-wide texture gives tu = 128, times invW when
          // correcting.
          v[i].tu = v[i].u * invW * material.texture.width;
          v[i].tv = v[i].v * invW * material.texture.height;
        } else {
          v[i].tu = v[i].u * material.texture.width;
          v[i].tv = v[i].v * material.texture.height;
        }
      }

      // view port
      final float w2 = width / 2f;
      // Viewport: x from −1..1 maps to 0..width, and y is flipped so that +1 lands on row 0. With
      // width 640, sx = 0.5 becomes 320 + 160 = 480.
      final float h2 = height / 2f;
      v[i].sx = w2 + v[i].sx * w2;
      v[i].sy = h2 - v[i].sy * h2;
    }
  }

  /**
   * Orders the vertices by screen y and skips triangles that cover no whole row after rounding. It
   * then arranges the two edges from the top vertex into left and right and calls the flat or the
   * textured span filler.
   */
  private void renderTriangle() {
    final float y0 = ver[0].sy, y1 = ver[1].sy, y2 = ver[2].sy;
    // The branches leave it at the smallest sy, il at the middle and ir at the largest. For
    // example, sy = (40, 10, 25) gives it = 1, il = 2 and ir = 0.
    if (y0 < y1)
      if (y0 < y2) {
        it = 0;
        if (y1 < y2) {il = 1; ir = 2;}
        else {il = 2; ir = 1;}
      } else {
        it = 2;
        il = 0;
        ir = 1;
      }
    else if (y0 > y2) {
      ir = 0;
      if (y1 > y2) {il = 1; it = 2;}
      else {il = 2; it = 1;}
    } else {
      it = 1;
      il = 0;
      ir = 2;
    }

    min = (int) (ver[it].sy + 0.5f);
    mid = (int) (ver[il].sy + 0.5f);
    max = (int) (ver[ir].sy + 0.5f);

    // Rows are rounded with +0.5 before truncation. When top and bottom fall on the same row, no
    // scanline would be drawn.
    if (min == max) {
      return;
    }

    // Compares the x-per-row slopes from the top vertex to the other two; the smaller slope
    // belongs to the left edge. With top (100,0), middle (150,50) and bottom (50,100), the slopes
    // are 1 and −0.5, so il and ir swap and il now names the bottom vertex. From here on, il and
    // ir mean left and right, while mid still holds the middle vertex's row.
    if ((ver[il].sx - ver[it].sx) / (ver[il].sy - ver[it].sy) >
        (ver[ir].sx - ver[it].sx) / (ver[ir].sy - ver[it].sy)) {
      final int temp = il;
      il = ir;
      ir = temp;
    }

    if (enableTexture) {
      renderTriangleFlatTexture();
    } else {
      renderTriangleFlat();
    }
  }

  /**
   * Fills the triangle one row at a time with a single color. Each edge keeps an x and a z that
   * are stepped per row. At row mid, the edge whose end vertex lies on that row restarts toward
   * the remaining vertex. Within each row, z is interpolated across the span.
   */
  private void renderTriangleFlat() {
    // variables for rendering
    int min = this.min;
    int mid = this.mid;
    int max = this.max;
    boolean enableZbuffer = this.enableZbuffer;
    int fillColor = this.fillColor;

    // triangle vertexes
    P3DVertex vert = ver[it], verl = ver[il], verr = ver[ir];

    // left edge
    int ly = (int) (verl.sy + 0.5f);
    // ll is the edge's length in rows, and ldx and ldz are the per-row steps of x and z.
    int ll = (int) (verl.sy - vert.sy + 0.5f);
    float lx = vert.sx;
    float lax = verl.sx - vert.sx;
    float ldx = lax / ll;
    float lz = vert.sz;
    float laz = verl.sz - vert.sz;
    float ldz = laz / ll;

    // right edge
    int ry = (int) (verr.sy + 0.5f);
    int rl = (int) (verr.sy - vert.sy + 0.5f);
    float rx = vert.sx;
    float rax = verr.sx - vert.sx;
    float rdx = rax / rl;
    float rz = vert.sz;
    float raz = verr.sz - vert.sz;
    float rdz = raz / rl;

    // render buffers
    int off = min * width;
    // off is the index of the first pixel of the current row, advanced by width each row.
    int[] fbuf = this.fbuf;
    float[] zbuf = this.zbuf;

    for (int y = min; y < max; y++) {
      // At the middle row one edge has reached its end vertex and continues toward the remaining
      // vertex; the method returns when both edges end on this row.
      if (y == mid) {
        if (ly == ry) return;
        if (y == ly) {// left edge continues from its lower vertex
          ll = (int) (verr.sy - verl.sy + 0.5f);
          lx = verl.sx;
          lax = verr.sx - verl.sx;
          ldx = lax / ll;
          lz = verl.sz;
          laz = verr.sz - verl.sz;
          ldz = laz / ll;
        }
        if (y == ry) {// right edge continues from its lower vertex
          rl = (int) (verl.sy - verr.sy + 0.5f);
          rx = verr.sx;
          rax = verl.sx - verr.sx;
          rdx = rax / rl;
          rz = verr.sz;
          raz = verl.sz - verr.sz;
          rdz = raz / rl;
        }
      }
      // The left x is rounded with +0.2 and the right with +0.8, and the span is [ilx, irx). For
      // lx = 10.7 and rx = 20.3 this fills columns 10 through 20.
      int ilx = (int) (lx + 0.2f);
      int irx = (int) (rx + 0.8f);

      if (irx - ilx > 0) {
        float invL = 1f / (irx - ilx);
        float z = lz;
        float adz = rz - lz;
        adz *= invL;
        for (int x = ilx; x < irx; x++) {
          // Depth test: a pixel is written when the stored depth is larger, i.e. farther. With the
          // z-buffer off every pixel is written, and its depth is still recorded.
          if (zbuf[off + x] > z || !enableZbuffer) {
            fbuf[off + x] = fillColor;
            zbuf[off + x] = z;
          }
          z += adz;
        }
      }
      lx += ldx;
      rx += rdx;
      lz += ldz;
      rz += rdz;
      off += width;
    }
  }

  /**
   * Textured version of renderTriangleFlat with the same edge walk. It also steps the texel
   * coordinates u and v, and with perspective correction invW, along the edges and across each
   * span. Each passing pixel takes a texel, modulates it by the triangle color and adds the
   * highlight term.
   */
  private void renderTriangleFlatTexture() {
    // variables for rendering
    int min = this.min;
    int mid = this.mid;
    int max = this.max;
    boolean enablePerspectiveCorrection = this.enablePerspectiveCorrection;
    boolean enableZbuffer = this.enableZbuffer;
    int tr = this.tr;
    int tg = this.tg;
    int tb = this.tb;
    int ts = this.ts;

    // triangle vertexes
    P3DVertex vert = ver[it], verl = ver[il], verr = ver[ir];

    // perspective correction
    float lw = 0, ldw = 0, rw = 0, rdw = 0, w = 0, adw = 0;

    // texture for rendering
    int[] texel = this.texel;
    int mwid = this.mwid;
    int mhei = this.mhei;
    int shift = this.shift;

    // left edge
    int ly = (int) (verl.sy + 0.5f);
    int ll = (int) (verl.sy - vert.sy + 0.5f);
    float lx = vert.sx;
    float lax = verl.sx - vert.sx;
    float ldx = lax / ll;
    float lz = vert.sz;
    float laz = verl.sz - vert.sz;
    float ldz = laz / ll;
    float lu = vert.tu;
    float lau = verl.tu - vert.tu;
    float ldu = lau / ll;
    float lv = vert.tv;
    float lav = verl.tv - vert.tv;
    float ldv = lav / ll;

    // invW steps are set up only when correcting and stay zero otherwise.
    if (enablePerspectiveCorrection) {
      lw = vert.invW;
      float law = verl.invW - vert.invW;
      ldw = law / ll;
    }

    // right edge
    int ry = (int) (verr.sy + 0.5f);
    int rl = (int) (verr.sy - vert.sy + 0.5f);
    float rx = vert.sx;
    float rax = verr.sx - vert.sx;
    float rdx = rax / rl;
    float rz = vert.sz;
    float raz = verr.sz - vert.sz;
    float rdz = raz / rl;
    float ru = vert.tu;
    float rau = verr.tu - vert.tu;
    float rdu = rau / rl;
    float rv = vert.tv;
    float rav = verr.tv - vert.tv;
    float rdv = rav / rl;

    if (enablePerspectiveCorrection) {
      rw = vert.invW;
      float raw = verr.invW - vert.invW;
      rdw = raw / rl;
    }

    // render buffers
    int off = min * width;
    int[] fbuf = this.fbuf;
    float[] zbuf = this.zbuf;

    for (int y = min; y < max; y++) {
      if (y == mid) {
        if (ly == ry) return;
        if (y == ly) {// left edge continues from its lower vertex
          ll = (int) (verr.sy - verl.sy + 0.5f);
          lx = verl.sx;
          lax = verr.sx - verl.sx;
          ldx = lax / ll;
          lz = verl.sz;
          laz = verr.sz - verl.sz;
          ldz = laz / ll;
          lu = verl.tu;
          lau = verr.tu - verl.tu;
          ldu = lau / ll;
          lv = verl.tv;
          lav = verr.tv - verl.tv;
          ldv = lav / ll;
          if (enablePerspectiveCorrection) {
            lw = verl.invW;
            float law = verr.invW - verl.invW;
            ldw = law / ll;
          }
        }
        if (y == ry) {// right edge continues from its lower vertex
          rl = (int) (verl.sy - verr.sy + 0.5f);
          rx = verr.sx;
          rax = verl.sx - verr.sx;
          rdx = rax / rl;
          rz = verr.sz;
          raz = verl.sz - verr.sz;
          rdz = raz / rl;
          ru = verr.tu;
          rau = verl.tu - verr.tu;
          rdu = rau / rl;
          rv = verr.tv;
          rav = verl.tv - verr.tv;
          rdv = rav / rl;
          if (enablePerspectiveCorrection) {
            rw = verr.invW;
            float raw = verl.invW - verr.invW;
            rdw = raw / rl;
          }
        }
      }
      int ilx = (int) (lx + 0.2f);
      int irx = (int) (rx + 0.8f);

      if (irx - ilx > 0) {
        float invL = 1f / (irx - ilx);
        float z = lz;
        float adz = rz - lz;
        adz *= invL;
        float u = lu;
        float adu = ru - lu;
        adu *= invL;
        float v = lv;
        float adv = rv - lv;
        adv *= invL;
        if (enablePerspectiveCorrection) {
          w = lw;
          adw = rw - lw;
          adw *= invL;
        }
        for (int x = ilx; x < irx; x++) {
          if (zbuf[off + x] > z || !enableZbuffer) {
            int tu, tv;
            // With correction, u and v carry tu·invW and tv·invW, so dividing by the interpolated
            // invW recovers the texel coordinate for this pixel.
            if (enablePerspectiveCorrection) {
              float invW = 1 / w;
              tu = (int) (u * invW + 0.5f);
              tv = (int) (v * invW + 0.5f);
            } else {
              tu = (int) (u + 0.5f);
              tv = (int) (v + 0.5f);
            }
            // Coordinates wrap by masking with texture size minus one, which wraps cleanly for
            // power-of-two sizes; for example, tu = 300 with mwid = 255 reads column 44. The row
            // offset is tv shifted left by shift.
            int tc = texel[((tv & mhei) << shift) + (tu & mwid)];
            // fully transparent texel
            if ((tc & 0xff000000) == 0) {
              // Texels with zero alpha are skipped without touching color or depth, so whatever
              // lies behind stays visible. The interpolants are advanced here because continue
              // bypasses the steps at the end of the loop.
              z += adz;
              u += adu;
              v += adv;
              if (enablePerspectiveCorrection) w += adw;
              continue;
            }
            // Each texel channel is scaled by the triangle channel over 256, the highlight term is
            // added, and the results are clamped to 0..255. For example, tr = 200 and texel red
            // 128 give (200·128) >> 8 = 100, plus ts.
            int cr = ((tr * ((tc & 0x00ff0000) >> 16)) >> 8) + ts;
            int cg = ((tg * ((tc & 0x0000ff00) >> 8)) >> 8) + ts;
            int cb = ((tb * (tc & 0x000000ff)) >> 8) + ts;
            cr = cr > 0xff ? 0xff : (cr < 0 ? 0 : cr);
            cg = cg > 0xff ? 0xff : (cg < 0 ? 0 : cg);
            cb = cb > 0xff ? 0xff : (cb < 0 ? 0 : cb);
            fbuf[off + x] = 0xff000000 | cr << 16 | cg << 8 | cb;
            zbuf[off + x] = z;
          }
          z += adz;
          u += adu;
          v += adv;
          if (enablePerspectiveCorrection) w += adw;
        }
      }
      lx += ldx;
      rx += rdx;
      lz += ldz;
      rz += rdz;
      lu += ldu;
      ru += rdu;
      lv += ldv;
      rv += rdv;
      if (enablePerspectiveCorrection) {
        lw += ldw;
        rw += rdw;
      }
      off += width;
    }
  }

  /**
   * Computes one color per triangle from the lights in slots 0..lc−1. Ambient lights add light
   * color × material color × ambient. Directional lights add a diffuse term scaled by sd and, when
   * sd is positive, a specular term from the reflection vector against the camera's view
   * direction. Emissive color is added, the channels are clamped to 0..1, and the clamped specular
   * sum is returned in s.
   */
  private P3DColor lighting(final P3DVector normal, final P3DVector center) {
    float s = 0;
    P3DVector lic = new P3DVector();
    P3DVector liv = new P3DVector();
    P3DMaterial material = this.material;
    for (int i = 0; i < lc; i++) {
      // light attribute
      final float lr = lights[i].col.r * material.color.r;
      final float lg = lights[i].col.g * material.color.g;
      final float lb = lights[i].col.b * material.color.b;
      switch (lights[i].type) {
        // ambient light
        case P3D_AMBIENT_LIGHT:
          lic.addEqual(new P3DVector(lr * material.ambient, lg * material.ambient, lb * material.ambient));
          break;
        case P3D_DIRECTIONAL_LIGHT:
          // sd is the dot product of the normal with the reversed light direction, floored at 0;
          // it is the cosine when both are unit length. For example, normal (0,0,−1) and dir
          // (0,0,1) give sd = 1, full diffuse.
          final float sd = Math.max(normal.dot(lights[i].dir.negate()), 0);
          lic.addEqual(new P3DVector(lr * material.diffuse * sd, lg * material.diffuse * sd, lb * material.diffuse * sd));
          if (sd > 0) {
            // The view vector is one direction from target to camera for the whole scene, not one
            // per surface point.
            liv = cpos.sub(ctar);
            liv.normalize();
            final P3DVector light = lights[i].dir.negate();
            // Reflection of the light direction about the normal: R = 2(N·L)N − L.
            final P3DVector ref = (normal.mul(2 * normal.dot(light))).sub(light);
            ref.normalize();
            // power sharpens the highlight. The sum over all lights is clamped to 1 at the end.
            s += material.specular * (float) Math.pow(Math.max(liv.dot(ref), 0), material.power);
          }
          break;
        // A light of this type is reported with a printed stack trace and adds nothing.
        case P3D_NULL_LIGHT:
          try {
            throw new P3DNullLightException("ライトが初期化されていません");
          } catch (final P3DNullLightException e) {
            e.printStackTrace();
          }
          break;
      }
    }

    // Emissive light adds the material color whatever lights are present.
    P3DColor pc =
      new P3DColor(lic.x + material.emissive * material.color.r,
                   lic.y + material.emissive * material.color.g,
                   lic.z + material.emissive * material.color.b);

    pc.r = pc.r > 1 ? 1 : (pc.r < 0 ? 0 : pc.r);
    pc.g = pc.g > 1 ? 1 : (pc.g < 0 ? 0 : pc.g);
    pc.b = pc.b > 1 ? 1 : (pc.b < 0 ? 0 : pc.b);
    s = (s > 1) ? 1 : ((s < 0) ? 0 : s);
    pc.s = s;
    return pc;
  }

  /**
   * Unit normal (v3 − v1) × (v2 − v1). Swapping v2 and v3 flips it, so vertex order decides which
   * side faces out.
   */
  private P3DVector calcNormal(final P3DVector v1, final P3DVector v2, final P3DVector v3) {
    P3DVector normal = (v3.sub(v1)).cross(v2.sub(v1));
    normal.normalize();
    return normal;
  }

  /**
   * The same cross product as the vector version, written out component by component on raw
   * floats. It is used on screen coordinates.
   */
  private P3DVector calcNormal(final float x1, final float y1, final float z1,
                               final float x2, final float y2, final float z2,
                               final float x3, final float y3, final float z3) {
    final float x31 = x3 - x1, y31 = y3 - y1, z31 = z3 - z1;
    final float x21 = x2 - x1, y21 = y2 - y1, z21 = z2 - z1;

    P3DVector normal =
      new P3DVector((y31 * z21) - (z31 * y21), -(x31 * z21) + (z31 * x21), (x31 * y21) - (y31 * x21));

    normal.normalize();

    return normal;
  }

  /**
   * Centroid: the average of the three points.
   */
  private P3DVector calcCenter(final P3DVector v1, final P3DVector v2, final P3DVector v3) {
    return (v1.add(v2.add(v3))).mul(1f / 3);
  }
}

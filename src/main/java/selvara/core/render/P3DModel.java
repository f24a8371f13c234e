/*
 * Holds a polygon mesh as shared vertexes plus per-face index lists of two, three or four entries,
 * with per-face corner arrays for uv and normals and a per-face index into mats. Each setPrimitive
 * method replaces vertexes, faces, uv, mats and matn with a generated shape whose faces all use
 * mats[0], and leaves normals as they were. One of the calcVertexNormals overloads then fills
 * normals from the current faces. reverseFace flips faces and uv but not normals, so normals are
 * recomputed after it.
 */
package selvara.core.render;

import selvara.core.math.P3DMatrix;
import selvara.core.math.P3DVector;

public class P3DModel {
	
	/**
	 * Faces refer to vertexes by index, so corners of neighbouring faces share one vertex entry.
	 */
	P3DVertex[] vertexes = new P3DVertex[0];
	/**
	 * normals[face][corner], one vector per face corner; null until a calcVertexNormals call, and
	 * a two-entry face gets a null row.
	 */
	P3DVector[][] normals;
	/**
	 * uv[face] holds u,v pairs in corner order, so corner k sits at 2k and 2k+1.
	 */
	float[][] uv;
	int[][] faces = new int[0][];
	P3DMaterial[] mats;
	/**
	 * matn[face] indexes mats; the primitives allocate it fresh, so every entry is 0 and every
	 * face uses mats[0].
	 */
	int[] matn;
	
	/**
	 * Builds a unit cube centred at the origin from eight shared corners and six quads, then
	 * scales every corner in place by width, height and depth, so a width of 2 stretches the
	 * corners out to x = -1 and x = 1.
	 */
	public void setPrimitiveBox(float width, float height, float depth, P3DMaterial material) {
		vertexes = new P3DVertex[8];
		vertexes[0] = new P3DVertex(new P3DVector(-0.5f, 0.5f, 0.5f));
		vertexes[1] = new P3DVertex(new P3DVector(-0.5f,-0.5f, 0.5f));
		vertexes[2] = new P3DVertex(new P3DVector( 0.5f, 0.5f, 0.5f));
		vertexes[3] = new P3DVertex(new P3DVector( 0.5f,-0.5f, 0.5f));
		vertexes[4] = new P3DVertex(new P3DVector( 0.5f, 0.5f,-0.5f));
		vertexes[5] = new P3DVertex(new P3DVector( 0.5f,-0.5f,-0.5f));
		vertexes[6] = new P3DVertex(new P3DVector(-0.5f, 0.5f,-0.5f));
		vertexes[7] = new P3DVertex(new P3DVector(-0.5f,-0.5f,-0.5f));
		faces = new int[6][4];
		faces[0] = new int[]{ 0, 2, 3, 1 };
		faces[1] = new int[]{ 2, 4, 5, 3 };
		faces[2] = new int[]{ 4, 6, 7, 5 };
		faces[3] = new int[]{ 6, 0, 1, 7 };
		faces[4] = new int[]{ 6, 4, 2, 0 };
		faces[5] = new int[]{ 1, 3, 5, 7 };
		uv = new float[6][8];
		// Each quad gets the full 0..1 texture square, one pair per corner.
		uv[0] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
		uv[1] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
		uv[2] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
		uv[3] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
		uv[4] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
		uv[5] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
		mats = new P3DMaterial[1];
		mats[0] = material;
		matn = new int[6];
		P3DMatrix scale = new P3DMatrix();
		scale.scale(width, height, depth);
		for (int i = 0; i < 8; i++) {
			scale.mulEqual(vertexes[i].position);
		}
	}
	
	/**
	 * Vertex 0 is the bottom centre, 1..division the bottom ring, division+1..2*division the top
	 * ring and the last the top centre; faces are division bottom triangles, then division side
	 * quads, then division top triangles. A radius of 0 or less becomes 0.01 so the ring points
	 * stay apart.
	 */
	public void setPrimitiveCyllinder(float height, float radiusTop, float radiusBottom, int division, P3DMaterial material) {
		// radius must over 0
		if (radiusTop <= 0) radiusTop = 0.01f;
		if (radiusBottom <= 0) radiusBottom = 0.01f;
		
		this.vertexes = new P3DVertex[division * 2 + 2];
		this.vertexes[0] = new P3DVertex(new P3DVector(0,  -height / 2f, 0));
		this.vertexes[division * 2 + 1] = new P3DVertex(new P3DVector(0, height / 2f, 0));
		
		// The ring starts one step past zero, so with division 4 the points lie at 90, 180, 270
		// and 360 degrees.
		float rad = (float) Math.toRadians(360f / division);
		for (int i = 1; i < division + 1; i++) {
			// bottom ring
			this.vertexes[i] = new P3DVertex(new P3DVector((float) Math.cos(rad * i) * radiusBottom, -height / 2f, (float) Math.sin(rad * i) * radiusBottom));
			// top ring
			this.vertexes[i + division] = new P3DVertex(new P3DVector((float) Math.cos(rad * i) * radiusTop, height / 2f, (float) Math.sin(rad * i) * radiusTop));
		}
		
		this.faces = new int[division * 3][];
		this.uv = new float[division * 3][];
		for (int i = 0; i < division; i++) {
			// bottom
			this.faces[i] = new int[3];
			this.faces[i][0] = 0;
			// The modulo wraps the last segment back to the first ring point: with division 4, i =
			// 3 gives bottom {0, 1, 4}, side {1, 5, 8, 4} and top {9, 8, 5}.
			this.faces[i][1] = (i + 1) % division + 1;
			this.faces[i][2] = i % division + 1;
			
			// side
			// square
			this.faces[i + division] = new int[4];
			// These uv rows are left zero-filled, so every corner maps to texture coordinate (0,
			// 0).
			this.uv[i] = new float[6];
			this.faces[i + division][0] = (i + 1) % division + 1;
			this.faces[i + division][1] = (i + 1) % division + division + 1;
			this.faces[i + division][2] = i % division + division + 1;
			this.faces[i + division][3] = i % division + 1;
			this.uv[i + division] = new float[8];

			// top
			this.faces[i + division * 2] = new int[3];
			this.faces[i + division * 2][0] = division * 2 + 1;
			this.faces[i + division * 2][1] = i % division + division + 1;
			this.faces[i + division * 2][2] = (i + 1) % division + division + 1;
			this.uv[i + division * 2] = new float[6];
		}
		
		this.mats = new P3DMaterial[1];
		this.mats[0] = material;
		this.matn = new int[division * 3];
	}
	
	/**
	 * Vertex 0 is the top pole, the last the bottom pole, and between them lie divisionH - 1 rings
	 * of divisionV points at polar steps of pi / divisionH; ring r, counted from 1, starts at
	 * index (r - 1) * divisionV + 1.
	 */
	public void setPrimitiveSphere(float radius, int divisionH, int divisionV, P3DMaterial material) {
		
		float dt = (float) Math.PI * 2f / divisionV;
		float dp = (float) Math.PI / divisionH;
		// The count equals (divisionH - 1) * divisionV + 2; with divisionH 4 and divisionV 8 that
		// is 26.
		this.vertexes = new P3DVertex[(divisionH + 1) * divisionV - (divisionV - 1) * 2];
		this.vertexes[0] = new P3DVertex(new P3DVector(0, radius, 0));
		this.vertexes[(divisionH + 1) * divisionV - (divisionV - 1) * 2 - 1] = new P3DVertex(new P3DVector(0, -radius, 0));
		float p = dp, t;
		for (int i = 1; i < divisionH; i++) {
			t = 0;
			for (int j = 0; j < divisionV; j++) {
				this.vertexes[(i - 1) * divisionV + j + 1] = new P3DVertex(new P3DVector(
					radius * (float) Math.sin(p) * (float) Math.cos(t),
					radius * (float) Math.cos(p),
					radius * (float) Math.sin(p) * (float) Math.sin(t))
				);
				t += dt;
			}
			p += dp;
		}
		
		this.faces = new int[divisionH * divisionV][];
		this.uv = new float[divisionH * divisionV][];
		for (int i = 0; i < divisionH; i++) {
			for (int j = 0; j < divisionV; j++) {
				// Face row 0 fans from the top pole to ring 1, row divisionH - 1 fans from the
				// last ring to the bottom pole, and each middle row i joins ring i to ring i + 1
				// with quads; (j + 1) % divisionV closes each row.
				if (i == 0) {
					this.faces[i * divisionV + j] = new int[3];
					this.faces[i * divisionV + j][0] = 0;
					this.faces[i * divisionV + j][1] = j + 1;
					this.faces[i * divisionV + j][2] = (j + 1) % divisionV + 1;
					this.uv[i * divisionV + j] = new float[6];
				} else if (i == divisionH - 1) {
					this.faces[i * divisionV + j] = new int[3];
					this.faces[i * divisionV + j][0] = (divisionH + 1) * divisionV - (divisionV - 1) * 2 - 1;
					this.faces[i * divisionV + j][1] = (i - 1) * divisionV + ((j + 1) % divisionV) + 1;
					this.faces[i * divisionV + j][2] = (i - 1) * divisionV + j + 1;
					this.uv[i * divisionV + j] = new float[6];
				} else {
					this.faces[i * divisionV + j] = new int[4];
					this.faces[i * divisionV + j][0] = (i - 1) * divisionV + j + 1;
					this.faces[i * divisionV + j][1] = i * divisionV + j + 1;
					this.faces[i * divisionV + j][2] = i * divisionV + (j + 1) % divisionV + 1;
					this.faces[i * divisionV + j][3] = (i - 1) * divisionV + (j + 1) % divisionV + 1;
					this.uv[i * divisionV + j] = new float[8];
				}
			}
		}
		
		this.mats = new P3DMaterial[1];
		this.mats[0] = material;
		this.matn = new int[divisionH * divisionV];
	}
	
	/**
	 * Builds a divisionH by divisionV grid: v turns around the y axis and h around the tube, whose
	 * centre line has radius out and whose own radius is out - in, so in 1 and out 3 reach from 1
	 * to 5 from the axis.
	 */
	public void setPrimitiveTorus(float in, float out, int divisionH, int divisionV, P3DMaterial material) {
		
		float v = 0, h = 0, dv = (float) Math.PI * 2f / divisionV, dh = (float) Math.PI * 2f / divisionH;
		int index = 0;
		this.vertexes = new P3DVertex[divisionH * divisionV];
		for (int i = 0; i < divisionH; i++) {
			v = 0;
			for (int j = 0; j < divisionV; j++) {
				// The vertex for row i, column j lands at index i * divisionV + j, which the face
				// loop relies on.
				this.vertexes[index] = new P3DVertex(new P3DVector(
					(float) Math.sin(v) * (out + (out - in) * (float) Math.cos(h)),
					(out - in) * (float) Math.sin(h),
					(float) Math.cos(v) * (out + (out - in) * (float) Math.cos(h))) 
				);
				index++;
				v += dv;
			}
			h += dh;
		}
		
		this.faces = new int[divisionH * divisionV][4];
		this.uv = new float[divisionH * divisionV][8];
		for (int i = 0; i < divisionH; i++) {
			for (int j = 0; j < divisionV; j++) {
				this.uv[i * divisionV + j] = new float[]{ 0,1, 1,1, 1,0, 0,0 };
				this.faces[i * divisionV + j][0] = i * divisionV + j;
				// Both neighbours wrap with modulo, so the grid closes in both directions and the
				// last row and column also form full quads.
				this.faces[i * divisionV + j][1] = ((i + 1) % divisionH) * divisionV + j;
				this.faces[i * divisionV + j][2] = ((i + 1) % divisionH) * divisionV + ((j + 1) % divisionV);
				this.faces[i * divisionV + j][3] = i * divisionV + ((j + 1) % divisionV);
			}
		}
		
		this.mats = new P3DMaterial[1];
		this.mats[0] = material;
		this.matn = new int[divisionH * divisionV];
		
	}
	
	/**
	 * Flips each face's winding by keeping corner 0 and reversing the rest: triangles swap corners
	 * 1 and 2 and quads swap 1 and 3, so {0, 2, 3, 1} becomes {0, 1, 3, 2}. The matching uv pairs
	 * move with them, so each corner keeps its texture coordinate.
	 */
	public void reverseFace() {
		if (this.vertexes == null || this.faces == null)
			return;
		for (int i = 0; i < this.faces.length; i++) {
			if (this.faces[i].length == 3) {
				int tempi = this.faces[i][1];
				this.faces[i][1] = this.faces[i][2];
				this.faces[i][2] = tempi;
				float tempf = this.uv[i][2];
				this.uv[i][2] = this.uv[i][4];
				this.uv[i][4] = tempf;
				tempf = this.uv[i][3];
				this.uv[i][3] = this.uv[i][5];
				this.uv[i][5] = tempf;
			} else {
				int tempi = this.faces[i][1];
				this.faces[i][1] = this.faces[i][3];
				this.faces[i][3] = tempi;
				float tempf = this.uv[i][2];
				this.uv[i][2] = this.uv[i][6];
				this.uv[i][6] = tempf;
				tempf = this.uv[i][3];
				this.uv[i][3] = this.uv[i][7];
				this.uv[i][7] = tempf;
			}
		}
	}
	
	/**
	 * Gives each face corner its own normal: the face's normal plus the normals of other faces
	 * that use the same vertex index and differ by less than smoothingAngle degrees, then
	 * normalized. With 60 degrees (cos 0.5), box faces meeting at 90 degrees (dot 0) keep hard
	 * edges; with 180, every neighbour except an exactly opposite one is blended.
	 */
	public void calcVertexNormals(float smoothingAngle) {
		
		if (this.vertexes == null || this.faces == null)
			return;
		
		// clamp smoothing angle to 0..180
		float cosAngle = (float) Math.cos(smoothingAngle > 180 ? 
			(float) Math.toRadians(180) : smoothingAngle < 0 ? 
			(float) Math.toRadians(0) :
			(float) Math.toRadians(smoothingAngle)); 
		
		// calculate face normals
		P3DVector[] faceNormals = new P3DVector[this.faces.length];
		for (int i = 0; i < this.faces.length; i++) {
			if (this.faces[i].length == 2) {
				// draw line
			} else if (this.faces[i].length == 3) {
				// triangle
				faceNormals[i] = calcNormal(
					this.vertexes[this.faces[i][0]].position,
					this.vertexes[this.faces[i][1]].position,
					this.vertexes[this.faces[i][2]].position
				);
			} else {
				// square
				faceNormals[i] = calcNormal(
					this.vertexes[this.faces[i][0]].position,
					this.vertexes[this.faces[i][1]].position,
					this.vertexes[this.faces[i][2]].position,
					this.vertexes[this.faces[i][3]].position
				);
			}
		}
		
		// calculate normals
		this.normals = new P3DVector[this.faces.length][];
		for (int i = 0; i < this.faces.length; i++) {
			if (this.faces[i].length == 2) {
				continue;
			} else {
				// triangle and square
				this.normals[i] = new P3DVector[this.faces[i].length];
				for (int f = 0; f < this.faces[i].length; f++) {
					int number = this.faces[i][f];
					this.normals[i][f] = faceNormals[i].clone();
					// Faces are matched by vertex index alone, so each corner scans every face and
					// the cost grows with the square of the face count.
					for (int j = 0; j < this.faces.length; j++) {
						// no line and not self
						if (this.faces[j].length == 2 || i == j)
							continue;
						// same point
						for (int k = 0; k < this.faces[j].length; k++) {
							if (this.faces[j][k] == number) {
								// The test compares against this face's own normal, not the
								// running sum, so the result does not depend on the order of
								// faces.
								if (cosAngle < faceNormals[i].dot(faceNormals[j])) {
									this.normals[i][f].addEqual(faceNormals[j]);
								}
							}
						}
					}
					this.normals[i][f].normalize();
				}
			}
		}
		
	}
	
	/**
	 * Smooths each shared vertex fully: it sums the normals of all faces using that vertex, and
	 * each face corner then gets its own copy of the result. A box corner touched by three faces
	 * points along its diagonal, (±1, ±1, ±1) / √3.
	 */
	public void calcVertexNormals() {
		
		if (this.vertexes == null || this.faces == null)
			return;
		
		// contact count table
		int[] contact = new int[this.vertexes.length];
		
		// vertex normal table
		this.normals = new P3DVector[this.faces.length][];
		// ns is indexed by vertex, while normals is indexed by face and corner.
		P3DVector[] ns = new P3DVector[this.vertexes.length];
		for (int i = 0; i < this.vertexes.length; i++)
			ns[i] = new P3DVector();
		
		for (int i = 0; i < this.faces.length; i++) {
			if (this.faces[i].length == 2) {
				// draw line
			} else if (this.faces[i].length == 3) {
				// triangle
				P3DVector faceNormal = calcNormal(
					this.vertexes[this.faces[i][0]].position,
					this.vertexes[this.faces[i][1]].position,
					this.vertexes[this.faces[i][2]].position
				);
				
				// count how many faces touch each vertex
				contact[this.faces[i][0]]++;
				contact[this.faces[i][1]]++;
				contact[this.faces[i][2]]++;
				
				// sum vector
				ns[this.faces[i][0]].addEqual(faceNormal);
				ns[this.faces[i][1]].addEqual(faceNormal);
				ns[this.faces[i][2]].addEqual(faceNormal);
			} else {
				// square
				P3DVector faceNormal = calcNormal(
					this.vertexes[this.faces[i][0]].position,
					this.vertexes[this.faces[i][1]].position,
					this.vertexes[this.faces[i][2]].position,
					this.vertexes[this.faces[i][3]].position
				);
				
				// count how many faces touch each vertex
				contact[this.faces[i][0]]++;
				contact[this.faces[i][1]]++;
				contact[this.faces[i][2]]++;
				contact[this.faces[i][3]]++;
				
				// sum vector
				ns[this.faces[i][0]].addEqual(faceNormal);
				ns[this.faces[i][1]].addEqual(faceNormal);
				ns[this.faces[i][2]].addEqual(faceNormal);
				ns[this.faces[i][3]].addEqual(faceNormal);
			}
		}
		
		for (int i = 0; i < this.vertexes.length; i++) {
			ns[i].divEqual(contact[i]);
			// the average of unit normals is shorter than one
			ns[i].normalize();
		}
		
		for (int i = 0; i < this.faces.length; i++) {
			if (this.faces[i].length == 2) {
				continue;
			} else if (this.faces[i].length == 3) {
				// triangle 3 vertex
				this.normals[i] = new P3DVector[3];
				// Clones keep corners independent, so changing one face's corner normal leaves the
				// same vertex's normal on other faces alone.
				this.normals[i][0] = ns[this.faces[i][0]].clone();
				this.normals[i][1] = ns[this.faces[i][1]].clone();
				this.normals[i][2] = ns[this.faces[i][2]].clone();
			} else {
				// square 4 vertex
				this.normals[i] = new P3DVector[4];
				this.normals[i][0] = ns[this.faces[i][0]].clone();
				this.normals[i][1] = ns[this.faces[i][1]].clone();
				this.normals[i][2] = ns[this.faces[i][2]].clone();
				this.normals[i][3] = ns[this.faces[i][3]].clone();
			}
		}
	}
	
	// calculate triangle 3-vertex normal vector
	private P3DVector calcNormal(P3DVector v1, P3DVector v2, P3DVector v3) {
		// Operand order sets the facing, so swapping v2 and v3 flips the result; taking cross as
		// the usual a×b, the box's face {0, 2, 3, 1} gives (0, 0, 1).
		P3DVector normal = v3.sub(v1).cross(v2.sub(v1));
		normal.normalize();
		return normal;
	}
	
	// calculate square 4-vertex normal vector
	private P3DVector calcNormal(P3DVector v1, P3DVector v2, P3DVector v3, P3DVector v4) {
		// Sums the normals of the two triangles on either side of the v1-v3 diagonal, so a
		// slightly bent quad gets a direction between its halves.
		P3DVector normal = calcNormal(v1, v2, v3).add(calcNormal(v1, v3, v4));
		normal.normalize();
		return normal;
	}
}

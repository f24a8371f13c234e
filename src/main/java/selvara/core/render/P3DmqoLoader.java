/*
 * Reads a text model from a resource found through the given component's class and turns it into
 * one P3DModel with a material table. loadModel feeds each trimmed line to loadMain, which hands
 * Material chunks to loadMaterial and Object chunks to loadObject. loadObject passes its vertex
 * and face blocks to loadVertexes and loadFaces, which read their own lines from the same reader.
 * Each visible object is appended to the model built so far by compoundModel. The mats, model, c
 * and dir fields carry state between these calls, so loadModel sets c and dir before any texture
 * is looked up.
 */
package selvara.core.render;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import selvara.core.math.P3DVector;
import selvara.core.render.exception.P3DModelLoadException;

public class P3DmqoLoader extends P3DLoader{

	private P3DMaterial[] mats;
	private P3DModel model;
	
	@Override
	public P3DModel loadModel(Component c, String path)
	{
		this.c = c;
		// dir is the path up to and including its last '/' (or, if none, its last '\'), so texture
		// names resolve beside the model; e.g. "models/stage.mqo" gives "models/" and "stage.mqo"
		// gives an empty prefix.
		int index = path.lastIndexOf("/");
		if(index == -1)index = path.lastIndexOf("\\");
		if(index == -1)dir = "";else
		{
			dir = path.substring(0, index + 1);//respath
		}
		// model is cleared so that objects from an earlier call are not merged into this one.
		model = null;
		// The resource is opened relative to the component's runtime class, and any failure below,
		// including a missing resource or a parse error, ends in the catch block.
		try(BufferedReader br = new BufferedReader(new InputStreamReader(c.getClass().getResourceAsStream(path))))
		{
			String line;
			while((line = br.readLine()) != null)
			{
				loadMain(line.trim(), br);
			}
			// No Material chunk was read, so a single default white material fills slot 0, the
			// slot that faces without an M(...) entry point to.
			if(mats == null)
			{
				mats = new P3DMaterial[1];
				mats[0] = new P3DMaterial();
				mats[0].color = new P3DColor(1f, 1f, 1f);
				mats[0].ambient = 0.8f;
				mats[0].diffuse = 0.8f;
				mats[0].emissive = 0.0f;
				mats[0].specular = 0.0f;
				mats[0].power = 5.0f;
			}
			// If no visible object was read, model is still null here and this assignment throws,
			// so the call returns null through the catch.
			model.mats = mats;
		}
		catch (Exception e1)
		{
			try
			{
				// Failures are wrapped, printed and reported to the caller only as a null result.
				throw new P3DModelLoadException("モデルのロードに失敗しました", e1);
			}
			catch (P3DModelLoadException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return model;
	}
	
	/**
	 * Only lines starting with Material or Object begin a chunk; all other top-level lines are
	 * ignored. The count in "Material 3 {" comes from getNumber, so it is 3.
	 */
	private void loadMain(String line, BufferedReader br) throws Exception
	{
		if(line.startsWith("Material"))
		{
			loadMaterial(line, Integer.parseInt(getNumber(line)), br);
		}
		if(line.startsWith("Object"))
		{
			P3DModel loadModel = loadObject(line, br);
			if(loadModel != null)
			{
				// Later objects are appended after the earlier ones, so all of them end up in a
				// single model.
				if(model != null)
				{
					model = compoundModel(model, loadModel);//update
				}else
				{
					model = loadModel;//register
				}
			}
		}
	}
	
	/**
	 * Slot 0 is a default material and the file's materials go to 1..num, because loadFaces stores
	 * each face's M(n) as n+1 and uses 0 for faces without M. Each of the num following lines
	 * holds one material.
	 */
	private void loadMaterial(String line, int num, BufferedReader br) throws Exception
	{
		mats = new P3DMaterial[num + 1];
		mats[0] = new P3DMaterial();//dummy
		mats[0].color = new P3DColor(1f, 1f, 1f);
		mats[0].ambient = 0.8f;
		mats[0].diffuse = 0.8f;
		mats[0].emissive = 0.0f;
		mats[0].specular = 0.0f;
		mats[0].power = 5.0f;
		for(int i = 1; i <= num; i++)
		{
			mats[i] = new P3DMaterial();
			line = br.readLine().trim();
			//to like
			//\
			//MQO\
			//Mat1\
			//\
			//shader(4) col(0.800 0.402 0.157 1.000) dif(0.800) amb(0.600) emi(0.250) spc(1.999)\
			//power(5.000) tex(\"..\\..\\ResPack\\particle.png\")
			
			//skip to name
			line = line.substring(line.indexOf("\"") + 2);
			//skip name
			line = line.substring(line.indexOf("\"") + 2);
			
			//detect color
			line = line.substring(line.indexOf("col") + 4);
			// The two cuts above drop the quoted name and the space after it. Each later search
			// starts in what is left after the previous value, so col, dif, amb, emi, spc and
			// power are expected in that order. For col(0.800 0.402 0.157 1.000) the first three
			// numbers become the colour and the fourth is not used.
			String[] vNumS = line.substring(0, line.indexOf(")")).split(" ");
			mats[i].color.set(Float.parseFloat(vNumS[0]), Float.parseFloat(vNumS[1]), Float.parseFloat(vNumS[2]));
			
			//detect diffuse
			line = line.substring(line.indexOf("dif") + 4);
			mats[i].diffuse = Float.parseFloat(line.substring(0, line.indexOf(")")));

			//detect ambient
			line = line.substring(line.indexOf("amb") + 4);
			mats[i].ambient = Float.parseFloat(line.substring(0, line.indexOf(")")));
			
			//detect emission
			line = line.substring(line.indexOf("emi") + 4);
			mats[i].emissive = Float.parseFloat(line.substring(0, line.indexOf(")")));

			//detect specular
			line = line.substring(line.indexOf("spc") + 4);
			mats[i].specular = Float.parseFloat(line.substring(0, line.indexOf(")")));

			//detect power
			line = line.substring(line.indexOf("power") + 6);
			mats[i].power = Float.parseFloat(line.substring(0, line.indexOf(")")));

			//detect texture
			if(line.indexOf("tex") != -1){
				// Adding 5 skips tex( and the opening quote; the name up to the closing quote is
				// looked up under dir, beside the model file.
				line = line.substring(line.indexOf("tex") + 5);
				mats[i].texture.loadImage(this.c.getClass().getResource(dir + line.substring(0, line.indexOf("\""))));
				mats[i].texture.enable = true;
			}
		}
	}
	
	/**
	 * Reads lines until one is just a closing brace, which ends this object. Returns null for an
	 * object whose visible value is 0, so loadMain skips it.
	 */
	private P3DModel loadObject(String line, BufferedReader br) throws Exception
	{
		P3DModel m = new P3DModel();
		boolean enableLoad = true;
		//to like
		//Object Box1\
		//{\
		//visible 15\
		//locking 0\
		//shading 1\
		//facet 59.5\
		//color 0.898 0.498 0.698\
		//color_type 0\
		//vertex 8\
		//{\
		//-241.673 55.594 -175.142\
		//241.673 55.594 -175.142\
		//-241.673 -55.594 -175.142\
		//241.673 -55.594 -175.142\
		//-241.673 55.594 175.142\
		//241.673 55.594 175.142\
		//-241.673 -55.594 175.142\
		//241.673 -55.594 175.142\
		//}\
		//face 6\
		//{\
		//4 V(7 6 7 6) M(1) UV(239.75 10.25 0.25 0.25 0.25 10.25 500 10 0.25 10.25)\
		//4 V(0 1 0 1) M(1) UV(10.25 0 239.75 0.25 10.25 0.25 239.75 281.5)\
		//4 V(1 3 1 3) M(1) UV(245.25 501.5 5.25 501.5 5.25 269.75 245.25 269.75)\
		//4 V(2 0 2 0) M(1) UV(0.25 0 0.25 270 234.75 270 234.75 0)\
		//4 V(5 4 5 4) M(1) UV(10.5 0.25 239.5 0.25 239.5 270.25 10.5 270.25)\
		//4 V(7 5 7 5) M(1) UV(5.5 270 245.5 270 245.5 500.75 5.5 500.75)\
		//}\
		//tex_coord_type 0\
		//}
		
		/*
		 * 1. read "visible"
		 * 2. read "vertex"
		 * 3. read "face"
		 */
		while(!(line = br.readLine().trim()).equals("}"))
		{
			if(line.startsWith("visible ")){
				enableLoad = Integer.parseInt(getNumber(line)) != 0;
			}
			// The trailing space in each key keeps a longer key that merely begins with the same
			// letters from being matched.
			if(line.startsWith("vertex ")){
				loadVertexes(line, Integer.parseInt(getNumber(line)), m, br);
			}
			if(line.startsWith("face ")){
				loadFaces(line, Integer.parseInt(getNumber(line)), m, br);
			}
		}
		return enableLoad ? m : null;//enable
	}
	
	/**
	 * The next num lines are parsed straight as coordinates, so the opening brace must sit on the
	 * "vertex n" line itself; one more line, the closing brace, is then read and dropped.
	 */
	private void loadVertexes(String line, int num, P3DModel m, BufferedReader br) throws Exception
	{
		m.vertexes = new P3DVertex[num];
		//to like
		//{\
		//-241.673 55.594 -175.142\
		//241.673 55.594 -175.142\
		//-241.673 -55.594 -175.142\
		//241.673 -55.594 -175.142\
		//-241.673 55.594 175.142\
		//}\
		for(int i = 0; i < num; i++)
		{
			line = br.readLine().trim();
			String[] e = line.split(" ");
			// z is negated, which mirrors the model along z; loadFaces reverses the vertex order
			// of each triangle and quad alongside this.
			m.vertexes[i] = new P3DVertex(new P3DVector(Float.parseFloat(e[0]), Float.parseFloat(e[1]), -Float.parseFloat(e[2])));
		}
		br.readLine();//throw "}"
	}
	
	/**
	 * faces, uv and matn are index-aligned: entry i of each belongs to the i-th face line. Unlike
	 * loadVertexes, the block's closing brace is not read here, so loadObject's loop stops on it.
	 * The object's own closing brace then reaches loadMain, which ignores it.
	 */
	private void loadFaces(String line, int num, P3DModel m, BufferedReader br) throws Exception
	{
		m.faces = new int[num][];
		m.uv = new float[num][];
		m.matn = new int[num];
		//to like
		//face 6\
		//{\
		//4 V(7 6 7 6) M(1) UV(239.75 10.25 0.25 0.25 0.25 10.25 500 10 0.25 10.25)\
		//4 V(0 1 0 1) M(1) UV(10.25 0 239.75 0.25 10.25 0.25 239.75 281.5)\
		//4 V(1 3 1 3) M(1) UV(245.25 501.5 5.25 501.5 5.25 269.75 245.25 269.75)\
		//4 V(2 0 2 0) M(1) UV(0.25 0 0.25 270 234.75 270 234.75 0)\
		//4 V(5 4 5 4) M(1) UV(10.5 0.25 239.5 0.25 239.5 270.25 10.5 270.25)\
		//4 V(7 5 7 5) M(1) UV(5.5 270 245.5 270 245.5 500.75 5.5 500.75)\
		//}\
		for(int i = 0; i < num; i++)
		{
			line = br.readLine().trim();
			// The count is the digits before the V; e.g. "4 V(0 1 2 3) ..." gives 4. The line is
			// then cut to just after "V(".
			int faceNum = Integer.parseInt(getNumber(line.substring(0, line.indexOf("V") + 1)));
			//detect(Vn)
			line = line.substring(line.indexOf("V") + 2);
			String[] vNumS = line.substring(0, line.indexOf(")")).split(" ");//get block
			int[] vNum = new int[faceNum];
			// Only 3 and 4 vertices are reordered. A line of 2 keeps its order, and its uv[i] stays
			// null.
			switch(faceNum){
				case 2:
					//TODO:support 2
					vNum[0] = Integer.parseInt(vNumS[0]);
					vNum[1] = Integer.parseInt(vNumS[1]);
					break;
				// V(a b c) becomes {a, c, b} and V(a b c d) becomes {a, d, c, b}: the first vertex
				// stays and the rest run backwards, reversing the winding.
				case 3:
					vNum[0] = Integer.parseInt(vNumS[0]);
					vNum[1] = Integer.parseInt(vNumS[2]);
					vNum[2] = Integer.parseInt(vNumS[1]);
					break;
				case 4:
					vNum[0] = Integer.parseInt(vNumS[0]);
					vNum[1] = Integer.parseInt(vNumS[3]);
					vNum[2] = Integer.parseInt(vNumS[2]);
					vNum[3] = Integer.parseInt(vNumS[1]);
					break;
			}
			// For a count outside 2 to 4 no case matches and vNum stays filled with zeros.
			m.faces[i] = vNum;
			// For a 2-vertex line nothing more is read, so matn[i] keeps its default 0.
			if(faceNum != 2){
				//detect M
				if(line.indexOf("M") != -1){
					line = line.substring(line.indexOf("M") + 2);
					// M(n) is stored as n+1 so it indexes mats, where slot 0 is the default; e.g.
					// M(1) gives 2, and a face without M uses 0.
					m.matn[i] = Integer.parseInt(line.substring(0, line.indexOf(")"))) + 1;
				}else{
					m.matn[i] = 0;
				}
				//detect UV
				if(line.indexOf("UV") != -1){
					float[] uv = new float[faceNum * 2];
					line = line.substring(line.indexOf("UV") + 3);
					String[] uvS = line.substring(0, line.indexOf(")")).split(" ");
					//TO:
					//3:
					//UV1.x,UV1.y
					//UV2.x,UV2.y
					//UV3.x,UV3.y
					//3:
					//UV1.x
					//UV1.y
					//UV3.x
					//UV3.y
					//UV2.x
					//UV2.y
					if(faceNum == 3){
						// UV pairs are reordered like the vertices so each pair stays with its
						// vertex; e.g. UV(a b c d e f) becomes {a, b, e, f, c, d}.
						uv[0] = Float.parseFloat(uvS[0]);
						uv[1] = Float.parseFloat(uvS[1]);
						uv[2] = Float.parseFloat(uvS[4]);
						uv[3] = Float.parseFloat(uvS[5]);
						uv[4] = Float.parseFloat(uvS[2]);
						uv[5] = Float.parseFloat(uvS[3]);
					}
					//TO:
					//4:
					//UV1.x,UV1.y
					//UV2.x,UV2.y
					//UV3.x,UV3.y
					//UV4.x,UV4.y
					//4:
					//UV1.x
					//UV1.y
					//UV4.x
					//UV4.y
					//UV3.x
					//UV3.y
					//UV2.x
					//UV2.y
					if(faceNum == 4){
						uv[0] = Float.parseFloat(uvS[0]);
						uv[1] = Float.parseFloat(uvS[1]);
						uv[2] = Float.parseFloat(uvS[6]);
						uv[3] = Float.parseFloat(uvS[7]);
						uv[4] = Float.parseFloat(uvS[4]);
						uv[5] = Float.parseFloat(uvS[5]);
						uv[6] = Float.parseFloat(uvS[2]);
						uv[7] = Float.parseFloat(uvS[3]);
					}
					m.uv[i] = uv;
				}else{
					// Without UV the face gets a zero-filled array of the matching length.
					m.uv[i] = new float[faceNum * 2];
				}
			}
		}
	}
	
	/**
	 * Concatenates the vertices, faces, uv and matn of m1 and then m2. m2's face indices are
	 * shifted by m1's vertex count so they still point at m2's vertices: with 8 vertices in m1,
	 * m2's face {0, 3, 2, 1} becomes {8, 11, 10, 9}.
	 */
	private P3DModel compoundModel(P3DModel m1, P3DModel m2){
		P3DModel m = new P3DModel();
		//vertexes
		m.vertexes = new P3DVertex[m1.vertexes.length + m2.vertexes.length];
		for(int i = 0; i < m1.vertexes.length; i++){
			m.vertexes[i] = m1.vertexes[i];
		}
		for(int i = 0; i < m2.vertexes.length; i++){
			m.vertexes[i + m1.vertexes.length] = m2.vertexes[i];
		}
		//faces
		m.faces = new int[m1.faces.length + m2.faces.length][];
		for(int i = 0; i < m1.faces.length; i++){
			m.faces[i] = m1.faces[i];
		}
		for(int i = 0; i < m2.faces.length; i++){
			// The shift is written into m2's own face arrays, which the result shares rather than
			// copies.
			m.faces[i + m1.faces.length] = m2.faces[i];
			//offset vertex indices by m1's vertex count
			for(int j = 0; j < m.faces[i + m1.faces.length].length; j++){
				m.faces[i + m1.faces.length][j] += m1.vertexes.length;
			}
		}
		//UV
		m.uv = new float[m1.uv.length + m2.uv.length][];
		for(int i = 0; i < m1.uv.length; i++){
			m.uv[i] = m1.uv[i];
		}
		for(int i = 0; i < m2.uv.length; i++){
			m.uv[i + m1.uv.length] = m2.uv[i];
		}
		//matn
		m.matn = new int[m1.matn.length + m2.matn.length];
		for(int i = 0; i < m1.matn.length; i++){
			m.matn[i] = m1.matn[i];
		}
		for(int i = 0; i < m2.matn.length; i++){
			m.matn[i + m1.matn.length] = m2.matn[i];
		}
		return m;
	}
	
	/**
	 * Keeps only the digits of s, so "Material 3 {" gives "3"; signs and decimal points are
	 * dropped too, e.g. "-1.5" gives "15".
	 */
	private String getNumber(String s){
		return s.replaceAll("[^0-9]", "");
	}
}

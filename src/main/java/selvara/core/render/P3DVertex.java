package selvara.core.render;

import selvara.core.math.P3DVector;

public class P3DVertex {

	// model, world, view and projected positions, and the normal
	P3DVector position, wpos, vpos, ppos, nor;
	P3DColor c = new P3DColor();
	// screen position and depth, texture coordinates (0..1 and in texels) and 1/w
	float sx, sy, sz, u, v, tu, tv, invW;
	
	public P3DVertex() {
		this(new P3DVector());
	}
	
	public P3DVertex(P3DVector position) {
		// The model position is kept by reference; the derived positions get vectors of their own.
		this.position = position;
		wpos = new P3DVector();
		vpos = new P3DVector();
		ppos = new P3DVector();
		nor = new P3DVector();
	}
	
	public P3DVertex(P3DVector position, float u, float v) {
		this(position);
		this.u = u;
		this.v = v;
	}
	
	@Override
	public P3DVertex clone() {
		// Every vector is copied, so the copy shares no vector with this vertex.
		P3DVertex r = new P3DVertex(position.clone(), u, v);
		r.wpos = wpos.clone();
		r.vpos = vpos.clone();
		r.ppos = ppos.clone();
		r.nor = nor.clone();
		r.c = c.clone();
		r.sx = sx;
		r.sy = sy;
		r.sz = sz;
		r.tu = tu;
		r.tv = tv;
		r.invW = invW;
		return r;
	}
	
}

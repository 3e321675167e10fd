/*
 * Immutable record of five screen figures, set once in the constructor and read through public
 * final fields.
 */
package com.evvinor.lib;

/**
 * Screen figures used to scale layouts: the reference dpi, the device dpi, the x and y scale
 * factors and the display density.
 */
public class LayoutLib {
	public final int m_nBaseDpi;
	public final int m_nDpi;
	public final float m_fXZ;
	public final float m_fYZ;
	public final float m_fDensity;

	public LayoutLib(int p_nBaseDpi, int p_nDpi, float p_fXZ, float p_fYZ, float p_fDensity) {
		m_nBaseDpi = p_nBaseDpi;
		m_nDpi = p_nDpi;
		m_fXZ = p_fXZ;
		m_fYZ = p_fYZ;
		m_fDensity = p_fDensity;
	}
}

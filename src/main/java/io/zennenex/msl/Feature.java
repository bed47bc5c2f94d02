package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.util.List;

/**
 * Restrict the following means. 1. printable and rewrite toString(). 2. one and
 * only one comp type. 3. least edition.
 */
public interface Feature {

	/**
	 * Redeclared so every implementation has to give a printable name.
	 */
	public abstract String toString();

	/**
	 * The least edition in which this feature is available.
	 * 
	 * @return LicEdition
	 */
	public abstract CompLicInfoV2.LicEditionV2 getLeastEdition();

	/**
	 * Editions in which this feature is not available.
	 * 
	 * @return LicEdition
	 */
	public List<CompLicInfoV2.LicEditionV2> getExcludeEditions();

	/**
	 * Get the comp type this Feature belongs to.
	 * 
	 * @return CompType
	 */
	public CompLicInfoV2.CompTypeV2 getCompType();

}

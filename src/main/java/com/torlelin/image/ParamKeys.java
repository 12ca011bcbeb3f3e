/*
 * Constant keys for named parameters such as scene, dump link, scene image path, page URL and
 * output files.
 */
package com.torlelin.image;

public final class ParamKeys {

	public static final String SCENE = "scene";

	public static final String LINK_TO_DUMP = "linkToDump";

	public static final String PATH_TO_SCENE_IMAGE ="pathToSceneImage";

	public static final String PAGE_URL_KEY ="m_A_i_N__p_A_g_E__u_R_l";

	public static final String OUT_FILE_2 ="outFile2";

	public static final String OUT_FILE ="outFile";

}

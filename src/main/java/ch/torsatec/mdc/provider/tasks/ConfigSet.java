/*
 * Groups configuration entries and finds them by config type or by editor. Each lookup map is
 * built on first use. When several entries share a key, the later one in the array wins.
 */
package ch.torsatec.mdc.provider.tasks;

import ch.torsatec.common.mdcinterface.ConfigEditor;

import java.util.HashMap;
import java.util.Map;

public class ConfigSet {

	
	/**
	 * Each map is filled completely before it is assigned to its volatile field, so readers see
	 * either null or a finished map.
	 */
	private volatile Map<ConfigEditor, ConfigData> editorMap;
	private volatile Map<String,ConfigData> typeMap;
	private final ConfigData[] configs;
	
	
	/**
	 * The array is kept as passed, so its order is the caller's; ContractTypeData sorts it by
	 * priority. getAll returns this array directly.
	 */
	public ConfigSet(ConfigData... configs) {
		super();
		this.configs = configs;
	}


	public ConfigData getWithType(String type) {
		if (typeMap == null) {
			buildTypeMap();
		}
		
		return typeMap.get(type);
	}
	
	
	public ConfigData getWithEditor(ConfigEditor editor) {
		if (editorMap == null) {
			buildEditorMap();
		}
		
		return editorMap.get(editor);
	}
	
	
	private synchronized void buildTypeMap() {
		Map<String, ConfigData> map = new HashMap<String, ConfigData>();
		
		for (ConfigData configData : configs) {
			map.put(configData.getConfigType(), configData);
		}
		typeMap = map;
	}
	
	private synchronized void buildEditorMap() {
		Map<ConfigEditor, ConfigData> map = new HashMap<ConfigEditor, ConfigData>();
		
		for (ConfigData configData : configs) {
			map.put(configData.getConfigEditor(), configData);
		}
		editorMap = map;
	}
	
	public ConfigData[] getAll() {
		return configs;
	}
}

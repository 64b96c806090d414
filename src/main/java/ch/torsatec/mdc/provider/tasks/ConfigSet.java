package ch.torsatec.mdc.provider.tasks;

import ch.torsatec.common.mdcinterface.ConfigEditor;

import java.util.HashMap;
import java.util.Map;

public class ConfigSet {

	
	private Map<ConfigEditor, ConfigData> editorMap;
	private Map<String,ConfigData> typeMap;
	private final ConfigData[] configs;
	
	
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
		typeMap = new HashMap<String, ConfigData>();
		
		for (ConfigData configData : configs) {
			typeMap.put(configData.getConfigType(), configData);
		}
	}
	
	private synchronized void buildEditorMap() {
		editorMap = new HashMap<ConfigEditor, ConfigData>();
		
		for (ConfigData configData : configs) {
			editorMap.put(configData.getConfigEditor(), configData);
		}
	}
	
	public ConfigData[] getAll() {
		return configs;
	}
}

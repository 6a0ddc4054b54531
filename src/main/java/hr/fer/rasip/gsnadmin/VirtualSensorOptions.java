/*
 * Immutable pair of SQL query strings, one for the wrapper and one for the source, that
 * XmlCreator.getXml writes into a descriptor template.
 */
package hr.fer.rasip.gsnadmin;

public class VirtualSensorOptions {

	private String _sqlQueryWrapper;
	private String _sqlQuerySource;
	
	public String getSqlQueryWrapper(){
		return _sqlQueryWrapper;
	}
	
	public String getSqlQuerySource(){
		return _sqlQuerySource;
	}
	
	public VirtualSensorOptions(String sqlQueryWrapper, String sqlQuerySource){
		this._sqlQuerySource = sqlQuerySource;
		this._sqlQueryWrapper = sqlQueryWrapper;
	}
}

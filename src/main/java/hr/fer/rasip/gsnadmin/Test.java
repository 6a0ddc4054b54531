/*
 * Standalone entry point that parses a sample payload shaped like the modify resource's POST body:
 * a descriptor path and four name, value and parent parameters.
 */
package hr.fer.rasip.gsnadmin;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Test {
	public static void main(String [] args) throws Exception
	{
		String json = "{\"path\" : \"F:\\gsn\\gsn-rasip\\virtual-sensors\\TempRabbit.xml\", \"parameters\": [{\"name\":\"geographical\",\"value\":\"ZARI\",\"parent\":\"addressing\"},{\"name\":\"LATITUDE\",\"value\":\"45.80000\",\"parent\":\"addressing\"},{\"name\":\"LONGITUDE\",\"value\":\"16.000000\",\"parent\":\"addressing\"},{\"name\":\"sampling-rate\",\"value\":\"1000\",\"parent\":\"address\"}]}";
		JSONParser parser = new JSONParser();
		JSONObject jsonObj = (JSONObject) parser.parse(json);
		System.out.println();
	}
}

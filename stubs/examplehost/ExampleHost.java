// Example host, standing in for the host platform: it loads the plug-in from its descriptor, hands
// in a credentials store and a type service, and calls one function.
package examplehost;

import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: ExampleHost function [argument ...], with -Dcredentials=FILE naming the credentials store,
 * a properties file of lines {@code <system key>.<field>=<value>}.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		final Properties credentials = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("credentials", "stubs/example-credentials.properties"))) {
			credentials.load(in);
		}
		final SecureCredentialsStore scs = systemKey -> fieldsOf(credentials, systemKey);
		final TypeService ts = new TypeService() { };

		final NodeList functions;
		try (InputStream in = ExampleHost.class.getResourceAsStream("/appian-plugin.xml")) {
			functions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("function");
		}
		for (int i = 0; i < functions.getLength(); i++) {
			final Class<?> type = Class.forName(((Element) functions.item(i)).getAttribute("class"));
			for (Method method : type.getMethods()) {
				if (method.isAnnotationPresent(Function.class) && method.getName().equals(args[0])) {
					final Object function = type.getDeclaredConstructor().newInstance();
					System.out.println(method.invoke(function, arguments(method, args, scs, ts)));
					return;
				}
			}
		}
		throw new IllegalArgumentException("No function " + args[0]);
	}

	/** The host's objects for the parameters without @Parameter; the command's arguments, in order, for the others. */
	private static Object[] arguments(Method method, String[] args, SecureCredentialsStore scs, TypeService ts) {
		final java.lang.reflect.Parameter[] parameters = method.getParameters();
		final Object[] values = new Object[parameters.length];
		int next = 1;
		for (int i = 0; i < parameters.length; i++) {
			final Class<?> type = parameters[i].getType();
			if (!parameters[i].isAnnotationPresent(Parameter.class)) {
				values[i] = type == SecureCredentialsStore.class ? scs : ts;
				continue;
			}
			final String arg = next < args.length && args[next] != null && !args[next].isEmpty() ? args[next] : null;
			next++;
			values[i] = type != int.class ? arg : arg == null ? 0 : Integer.parseInt(arg);
		}
		return values;
	}

	private static Map<String, String> fieldsOf(Properties credentials, String systemKey) {
		final Map<String, String> fields = new HashMap<>();
		for (String name : credentials.stringPropertyNames()) {
			if (name.startsWith(systemKey + ".")) {
				fields.put(name.substring(systemKey.length() + 1), credentials.getProperty(name));
			}
		}
		return fields;
	}
}

import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.loader.FormatLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the formatters and defines under the folder given as the first argument, formats a Map
 * into a fixed-length message and reads it back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        FormatLoader loader = new FormatLoader();
        loader.loadFormatters(args[0] + "/formatters");
        loader.loadFormatDefines(args[0] + "/defines");
        AbstractFormatter formatter = loader.getFormatter("fixed");
        FormatDefine define = loader.getFormatDefine("customer");

        Map<String, Object> customer = new HashMap<String, Object>();
        customer.put("id", "A01");
        customer.put("name", "Li");
        byte[] message = (byte[]) formatter.format(customer, define, loader);
        System.out.println("[" + new String(message, "GBK") + "]");
        System.out.println(formatter.unformat(message, null, define, loader).dataObject);
    }
}

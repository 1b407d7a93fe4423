/*
 * A JNDI object factory for DBCP data sources that accepts encrypted credentials in the resource
 * reference. When the reference has a "decrypt-class" entry, its content names the DecryptTool to
 * load. The password entry is then replaced by its decrypted value, and the username is too when
 * "decrypt-user" is "true". The changed reference goes to BasicDataSourceFactory, which builds the
 * data source from it; references without "decrypt-class" pass through untouched.
 */
package com.zallenor.utils.jdbc;

import com.brireria.utils.proxool.DecryptTool;
import com.brireria.utils.proxool.DecryptToolFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.commons.dbcp.BasicDataSourceFactory;

public class EncryptDBCPBasicDataSourceFactory extends BasicDataSourceFactory
{
        @Override
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception
        {

                if (obj instanceof Reference)
                {
                        Reference ref = (Reference) obj;
                        RefAddr dec = ref.get("decrypt-class");

                        if (dec != null)
                        {
                                int idxPassword = -1, idxUsername = -1;
                                int i = ref.size();

                                // The scan walks from the last index down and each match
                                // overwrites the previous one, so both indexes end on the first
                                // entry of their type, the same entry ref.get(type) returns.
                                while (--i >= 0)
                                {
                                        RefAddr ra = ref.get(i);
                                        if ("password".equals(ra.getType()))
                                        {
                                                idxPassword = i;
                                        }

                                        if ("username".equals(ra.getType()))
                                        {
                                                idxUsername = i;
                                        }
                                }

                                DecryptTool dt = DecryptToolFactory.getDecrypTool((String) dec.getContent());

                                // A tool name that yields no DecryptTool stops creation with an
                                // exception, so ciphertext is never passed on to the pool.
                                if (dt == null) throw new Exception("unable to load decrypt tool RefAddr:" + dec);

                                Object password = ref.get("password").getContent();
                                password = dt.decrypt((String) password);

                                // Removing an entry shifts later entries left, and the decrypted
                                // value is appended at the end.
                                ref.remove(idxPassword);
                                ref.add(new StringRefAddr("password", (String) password));

                                RefAddr raDecUser = ref.get("decrypt-user");
                                // Boolean.parseBoolean accepts only "true", in any letter case;
                                // any other value leaves the username as it is.
                                if (raDecUser != null && Boolean.parseBoolean(raDecUser.getContent().toString()))
                                {
                                        Object username = ref.get("username").getContent();
                                        username = dt.decrypt((String) username);
                                        // Example: with the password at 2 and the username at 4,
                                        // removing the password moves the username to 3, so index
                                        // 3 is removed. A username before the password keeps its
                                        // index.
                                        ref.remove(idxUsername > idxPassword ? idxUsername - 1 : idxUsername);
                                        ref.add(new StringRefAddr("username", (String) username));
                                }
                        }
                }

                return super.getObjectInstance(obj, name, nameCtx, environment);
        }
}

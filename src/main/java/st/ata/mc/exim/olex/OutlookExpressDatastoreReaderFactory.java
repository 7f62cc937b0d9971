/*
 * Turns a generic parameter list into an OutlookExpressDatastoreReader for the directory named by
 * "olex-directory". It walks the "accounts" array twice over the same entries. The first pass
 * builds an Account for each entry whose "type" is absent or "account", and the second builds an
 * SmtpServer for each entry whose "type" is absent or "smtp-server". An entry with no "type" key
 * therefore yields both an Account and an SmtpServer. Only keys present in an entry are copied, so
 * the other fields keep whatever the newly created objects hold.
 */
package st.ata.mc.exim.olex;

import java.io.File;
import java.util.ArrayList;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;

public class OutlookExpressDatastoreReaderFactory
    implements
    DatastoreReaderFactory
{

    /**
     * @see DatastoreReaderFactory#create(AList, OpNotifier)
     */
    public DatastoreReader create(AList params,
                                  OpNotifier opNotifier)
    {

        File olexDirectory = new File(params.getString("olex-directory"));

        // 129 is the type code of an AList array
        AList[] accountLists = (params.getType("accounts") == 129) ? params
                .getAListArray("accounts") : new AList[0];

        ArrayList accountList = new ArrayList();

        // The null check guards against getAListArray handing back null.
        for (int i = 0; ((accountLists != null) && (i < accountLists.length)); i++)
        {
            AList list = accountLists[i];

            Account account = new Account();
            account.directory = null;

            // An entry typed anything other than "account" is skipped and never reaches the
            // account list.
            if (list.containsKey("type"))
            {
                String type = list.getString("type");
                if (type.equals("account") == false)
                {
                    continue;
                }
                account.type = type;
            }
            // The final type comes from the server keys: "pop-server" gives "pop3", "imap-server"
            // gives "imap", and neither gives "account".
            if (list.containsKey("pop-server"))
            {
                account.type = "pop3";
                account.hostname = list.getString("pop-server");
            }
            else if (list.containsKey("imap-server"))
            {
                account.type = "imap";
                account.hostname = list.getString("imap-server");
            }
            else
            {
                account.type = "account";
            }
            // The POP key wins when both are present; the id and SSL keys below follow the same
            // precedence.
            if (list.containsKey("pop-port"))
            {
                account.port = list.getInt("pop-port");
            }
            else if (list.containsKey("imap-port"))
            {
                account.port = list.getInt("imap-port");
            }
            if (list.containsKey("pop-id"))
            {
                account.username = list.getString("pop-id");
            }
            else if (list.containsKey("imap-id"))
            {
                account.username = list.getString("imap-id");
            }
            if (list.containsKey("remember-password"))
            {
                // Integer flags count as true for any non-zero value.
                account.rememberPassword = list.getInt("remember-password") != 0;
            }
            if (list.containsKey("specific-smtp-enabled"))
            {
                account.specificSmtpServerEnabled = list
                        .getInt("specific-smtp-enabled") != 0;
            }
            if (list.containsKey("specific-smtp-server"))
            {
                account.specificSmtpServer = list.getString("specific-smtp-server");
            }
            if (list.containsKey("name"))
            {
                account.name = list.getString("name");
            }
            if (list.containsKey("display-name"))
            {
                account.displayName = list.getString("display-name");
            }
            if (list.containsKey("organization"))
            {
                account.organization = list.getString("organization");
            }
            if (list.containsKey("reply-to"))
            {
                account.replyTo = list.getString("reply-to");
            }
            if (list.containsKey("bcc-to"))
            {
                account.bccTo = list.getString("bcc-to");
            }
            if (list.containsKey("delete"))
            {
                // leaveOnServer is the inverse of the flag: "delete" = 0 gives true, any other
                // value gives false.
                account.leaveOnServer = list.getInt("delete") == 0;
            }
            if (list.containsKey("check-interval"))
            {
                account.checkInterval = list.getInt("check-interval");
            }
            if (list.containsKey("check-at-startup"))
            {
                account.checkAtStartup = list.getInt("check-at-startup") != 0;
            }
            if (list.containsKey("pop-ssl"))
            {
                account.isSecure = list.getInt("pop-ssl") != 0;
            }
            else if (list.containsKey("imap-ssl"))
            {
                account.isSecure = list.getInt("imap-ssl") != 0;
            }
            if (list.containsKey("remove-message-from-server"))
            {
                account.removeMessageFromServer = list
                        .getInt("remove-message-from-server") != 0;
            }
            if (list.containsKey("remove-message-after"))
            {
                account.removeMessageAfter = list.getInt("remove-message-after");
            }
            if (list.containsKey("delete-on-delete"))
            {
                account.deleteOnDelete = list.getInt("delete-on-delete") != 0;
            }

            // For example, an entry with no "type", a "pop-server", "pop-port" 110 and "smtp-port"
            // 25 adds a "pop3" Account on port 110 here, and the second pass also builds an
            // SmtpServer on port 25 from it.
            accountList.add(account);
        }

        // Passing a sized Account[] makes toArray return that runtime type, so the cast holds.
        Account[] accounts = (Account[]) accountList.toArray(new Account[accountList
                .size()]);

        ArrayList smtpList = new ArrayList();

        // The entries are scanned again independently, so the account and SMTP arrays need not
        // line up by index.
        for (int i = 0; ((accountLists != null) && (i < accountLists.length)); i++)
        {
            AList list = accountLists[i];

            SmtpServer smtp = new SmtpServer();

            String type;
            // With no "type" key the || short-circuits, so getString is not called and the entry
            // counts as an SMTP server.
            if ((list.containsKey("type") == false)
                    || (type = list.getString("type")).equals("smtp-server"))
            {
                if (list.containsKey("name"))
                {
                    smtp.name = list.getString("name");
                }
                if (list.containsKey("smtp-port"))
                {
                    smtp.port = list.getInt("smtp-port");
                }
                if (list.containsKey("is-default"))
                {
                    smtp.isDefault = list.getInt("is-default") != 0;
                }
                if (list.containsKey("smtp-ssl"))
                {
                    smtp.isSecure = list.getInt("smtp-ssl") != 0;
                }
                if (list.containsKey("smtp-authentication-required"))
                {
                    smtp.isAuthenticated = list
                            .getInt("smtp-authentication-required") != 0;
                }
                if (list.containsKey("smtp-user-name"))
                {
                    smtp.username = list.getString("smtp-user-name");
                }

                smtpList.add(smtp);
            }
        }

        SmtpServer[] smtpServers = (SmtpServer[]) smtpList
                .toArray(new SmtpServer[smtpList.size()]);

        return new OutlookExpressDatastoreReader(  olexDirectory,
                                                   accounts,
                                                   smtpServers,
                                                   opNotifier);
    }
}

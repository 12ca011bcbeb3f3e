/*
 * Holds the host, port, credentials and flags of a connection, and converts to and from a
 * colon-separated string ordered host:port:userName:auth:connect:secure:loginProjectId:recording.
 * In quiet mode without a cloud license, getHost, getPort and isSecure return fixed values, while
 * toString, getAddress and copy use the stored fields.
 */
package com.torlelin.imagestudio;

import com.torlelin.config.ProductConfig;
import com.torlelin.licenseutil.LicenseBase;

public class ConnectionInfo
{
    private static final int DEFAULT_PORT = 80;
    private int port = DEFAULT_PORT;
    private String host;
    private String userName;
    private String auth;
    private boolean recording;
    private String loginProjectId = "";
    private boolean connect = true;
    private boolean secure = false;

    public ConnectionInfo()
    {
    }

    /**
     * Fields are filled by position, each only when enough parts exist, and port stays 80
     * otherwise. Example: srv:8080 sets host and port only, while srv:8080:u:a:false also sets
     * userName, auth and connect. A name without an auth part is ignored because both need four
     * parts, a value with no colon leaves host null, and a non-numeric port throws
     * NumberFormatException.
     */
    public ConnectionInfo(String ip)
    {
        if (ip != null)
        {
            // String.split drops trailing empty parts, so srv:80::: has only two parts.
            String[] data = ip.split(":");
            if (data.length > 1)
            {
                host = data[0];
                port = Integer.parseInt(data[1]);
            }
            
            if (data.length > 3)
            {
                userName = data[2];
                auth = data[3];
            }
            
            if (data.length > 4)
            {
                connect = Boolean.parseBoolean(data[4]);
            }
            
            if (data.length > 5)
            {
                secure = Boolean.parseBoolean(data[5]);
            }
            
            if (data.length > 6)
            {
                loginProjectId = data[6];
            }
            
            if (data.length > 7)
            {
                recording = Boolean.parseBoolean(data[7]);
            }
        }
    }
    
    public boolean isConnect()
    {
        return connect;
    }

    public void setConnect(boolean connect)
    {
        this.connect = connect;
    }
    
    /**
     * In quiet mode without a cloud license a fixed host replaces the stored one.
     */
    public String getHost()
    {
        if (ProductConfig.quietMode && !LicenseBase.getInstance().isCloud())
        {
            return "hub.example";
        }
        
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        // Same quiet-mode rule as getHost, giving port 443.
        if (ProductConfig.quietMode && !LicenseBase.getInstance().isCloud())
        {
            return 443;
        }
        
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public boolean isSecure()
    {
        // Same quiet-mode rule, reporting a secure connection.
        if (ProductConfig.quietMode && !LicenseBase.getInstance().isCloud())
        {
            return true;
        }
        
        return secure;
    }

    public String getLoginProjectId()
    {
        return loginProjectId;
    }

    public void setLoginProjectId(String loginProjectId)
    {
        this.loginProjectId = loginProjectId;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }
    
    /**
     * Builds the result through the setters from the stored fields, so the quiet-mode values of
     * the getters are not carried into it.
     */
    public ConnectionInfo copy()
    {
        ConnectionInfo  result = new ConnectionInfo();
        
        if (userName != null)
        {
            userName = userName.toLowerCase();
        }

        result.setHost(host);
        result.setPort(port);
        result.setUserName(userName);
        result.setAuth(auth);
        result.setRecording(recording);
        result.setSecure(secure);
        result.setLoginProjectId(loginProjectId);
        
        return result;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getAuth()
    {
        return auth;
    }

    public void setAuth(String auth)
    {
        this.auth = auth;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isRecording()
    {
        return recording;
    }

    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    /**
     * Produces the format the string constructor parses; a null field is written as the text null,
     * which parses back as that text for string fields.
     */
    @Override
    public String toString()
    {
        return host + ":" + port + ":" + userName + ":"  + auth + ":" + connect + ":" + secure
                + ":" + loginProjectId + ":" + recording;
    }

    /**
     * Uses the stored host and port, not the quiet-mode values.
     */
    public String getAddress()
    {
        return host + ":" + port;
    }

    /**
     * Returns copy() without calling super.clone, so the class does not need to implement
     * Cloneable.
     */
    @Override
    public Object clone()
    {
        return copy();
    }
}

/*
 * Sends GET requests carrying an API key header to a JSON web service and returns each response
 * body as a Jackson tree. The constructor builds one HttpClient with fixed timeouts and retries,
 * every callApiJvv call reuses it, and close releases it.
 */
package jalrolix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ApiCall {

	/**
	 * The route is appended by plain concatenation, so the base must end with a slash; the
	 * jvv_api_url system property replaces the default.
	 */
	private final String baseUrl = System.getProperty("jvv_api_url", "https://api-host.example/jvv-api/");
	private final String apiKey;
	private final CloseableHttpClient client;
	private final ObjectMapper mapper = new ObjectMapper();
	
	public ApiCall(String apiKey) {
		this.apiKey = apiKey;
		
		// Milliseconds: 3 s to connect, 3 s to obtain a pooled connection, 5 s of silence while
		// reading.
		RequestConfig requestConfig = RequestConfig.custom()
		    .setConnectTimeout(3000)
		    .setConnectionRequestTimeout(3000)
		    .setSocketTimeout(5000)
		    .build();

		client = HttpClientBuilder.create()
		    .setDefaultRequestConfig(requestConfig)
		    .setRetryHandler(new DefaultHttpRequestRetryHandler(3, true))
		    .build();
	}	
	
	public JsonNode callApiJvv(String route) throws Exception {
	    String fullUrl = baseUrl + route;
	    HttpGet request = new HttpGet(fullUrl);
	    request.setHeader("X-API-KEY", apiKey);

	    CloseableHttpResponse response = client.execute(request);

	    try {
	        int status = response.getStatusLine().getStatusCode();
	        // Any status but 200 throws before the body is read; the finally block still closes
	        // the response.
	        if (status != 200) {
	            throw new RuntimeException("Erreur API : HTTP " + status);
	        }

	        HttpEntity entity = response.getEntity();
	        String json = EntityUtils.toString(entity);

	        return mapper.readTree(json);
	    } finally {
	        response.close();
	    }
	}
	
	// libère les ressources
	public void close() throws Exception {
	    client.close();
	}
}

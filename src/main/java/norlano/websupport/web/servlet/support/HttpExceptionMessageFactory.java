/*
 * Produces the response body for HTTP 403, 404 and three kinds of 500 error (a refused business
 * operation, an expired session, an unexpected failure), either as a full HTML page or as a
 * BaseRetornoDTO serialized to XML or JSON. Each public getMessage entry point branches on isRest
 * to a REST builder or an HTML builder. REST builders set only the DTO's error description and
 * pass it to dtoToString, which picks a marshaller from the extension of the request path. HTML
 * builders copy a constant template and replace its brace placeholders one after another. The
 * business and unexpected-failure pages then pass through addDebugMessage, which shows the stack
 * trace only outside production.
 */
package norlano.websupport.web.servlet.support;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.web.controller.BaseRetornoDTO;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.xstream.XStreamMarshaller;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

/**
 * Holds no instance state: every member is static, the templates are immutable string constants,
 * and the marshaller beans and Configuracao are fetched again on each call. Concurrent requests
 * therefore share only read-only text. Each builder returns a finished string and writes nothing
 * to the response itself, so status code, content type and character encoding are left to the
 * caller.
 */
public class HttpExceptionMessageFactory {

    /**
     * In the shown code this logger records only a failure to marshal a REST error body. The
     * exception object is passed along so its stack trace reaches the log, while the client sees
     * just its message.
     */
    protected static final Logger log = LoggerFactory.getLogger(HttpExceptionMessageFactory.class);

    /**
     * Fragment that addDebugMessage places at a page's {DEBUG} placeholder outside production.
     * {EXCEPTION} receives the escaped stack trace with its line breaks turned into tags. The top
     * border and grey text set the trace apart from the user-facing message above it. As a text
     * block, incidental indentation and trailing spaces on each line are stripped, and the closing
     * delimiter on its own line leaves a final newline.
     */
    private static final String HTML_DEBUG = """
               <div style="padding-top: 1rem; margin-top: 2rem; border-top: 2px solid #aaa; color: #757575; ">{EXCEPTION}</div> 
            """;

    /**
     * Opening half of a page. It holds the head, with meta tags asking browsers not to cache,
     * favicon and stylesheet links rooted at {CONTEXT_PATH}, and the #titulo and #msg colour
     * rules. It then opens the body and header and ends with the conteudo div still open for page
     * content. The complete page constants below embed their own copy of this same markup rather
     * than concatenating it, so an edit here does not reach them, and an edit to them does not
     * reach this one.
     */
    private static final String HTML_CABECALHO = """
               <!DOCTYPE html>                                                                                                                       
               <html>                                                                                                             
                   <head>                                                                                                         
                       <title>Norlano</title>                                                                                       
                       <meta name="viewport" content="width=1250" />                                                          
                       <meta charset="ISO-8859-1" />                                                                            
                                                                                                                              
                       <!-- CACHE -->                                                                                             
                       <meta http-equiv="Cache-control" content="no-cache, no-store, must-revalidate" />                      
                       <meta http-equiv="Pragma" content="no-cache" />                                                        
                       <meta http-equiv="Expires" content="0" />                                                              
                                                                                                                              
                       <!-- FAVICON LEGACY -->                                                                                    
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.ico" rel="shortcut icon" />    
                                                                                                                              
                       <!-- FAVICON -->                                                                                           
                       <link rel="icon" type="image/svg+xml"               href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.svg" />          
                       <link rel="icon" type="image/png" sizes="512x512" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-512x512.png" />  
                       <link rel="icon" type="image/png" sizes="32x32"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-32x32.png" />    
                       <link rel="icon" type="image/png" sizes="16x16"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-16x16.png" />    
                       <link rel="apple-touch-icon" sizes="180x180"        href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/apple-touch-icon.png" /> 
                       <link rel="manifest" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/site.webmanifest" />                                      
                                                                                                                                                                
                       <!-- THIRD PARTY -->                                                                                                                         
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/helvetica-lt-narrow/helvn.css" rel="stylesheet" />                               
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/font-awesome-6.4.2/font-awesome-6.4.2.all.min.css" rel="stylesheet" />           
                                                                                                                                                                
                       <!-- TEMPLATE -->                                                                                          
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/base/css/template.css"     rel="stylesheet" />     
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/template/template.css" rel="stylesheet" />     
                                                                                                                              
                       <style>                                                                                                    
                           #titulo             { font-size: 2rem; color: #F83E5B; }                                               
                           #msg                { color: #000; }                                                                   
                       </style>                                                                                                   
                   </head>                                                                                                        
                                                                                                                              
                   <body>                                                                                                         
                       <div id="page">                                                                                          
                                                                                                                              
                           <div id="cabecalhoWrapper">                                                                          
                               <div id="cabecalho">                                                                             
                                                                                                                              
                                   <div id="cabecalhoStart">                                                                    
                                       <span class="logo-img">                                                                                                                            
                                           <svg class="logo-norlano" style="width: 2rem; height: 2rem"                                                                                    
                                                viewBox="0 0 400 400" version="1.1" xmlns="http://www.w3.org/2000/svg">                                                               
                                               <title>Norlano</title>                                                                                                                         
                                               <g>                                                                                                                                          
                                                   <path fill="#fff" d="M384.28,241.04c-0.68-29.5-6.7-56.68-23.9-80.29c-21.48-29.49-49.52-49.25-86.05-55.34                              
                                                                               c-26.04-4.34-51.29-1.59-75.17,10.31c-10.9,5.43-22.16,8.44-34.55,7.32c-20.8-1.88-39.35-19-42.37-39.75         
                                                                               c-3.62-24.83,6.19-43.54,29.07-55.41c13.79-7.16,28.69-10.63,43.93-12.58c14.24-1.82,28.53-2.44,42.92-1.16      
                                                                               c31.38,2.79,59.17,14.2,83.16,34.45c36.8,31.07,59.15,70.64,67.25,118.04c4.14,24.24,2.98,48.46-3.31,72.33      
                                                                               C385.12,239.47,384.8,239.94,384.28,241.04z"/>                                                               
                                                   <path fill="#fff" d="M147.65,13.26c-26.91,14.61-47.24,35.14-59.73,62.96c-21,46.8-14.93,105.47,22.8,143.98                             
                                                                               c6.37,6.5,13.84,11.91,20.77,17.87c4.9,4.21,10.24,8.06,14.52,12.83c19.79,22.08,14.17,56.25-11.77,73.1         
                                                                               c-18.18,11.81-39.99,11.12-57.35-2.83c-33.27-26.75-56.55-60.17-64.98-102.6c-6.52-32.83-1.83-64.69,11.4-95.17  
                                                                               c21.7-50,57.48-85.71,108.83-105.12C137.23,16.36,142.48,14.92,147.65,13.26z"/>                               
                                                   <path fill="#fff" d="M69.68,334.43c8.77,3.92,17.21,8.41,26.12,11.56c79.43,28.11,157.6-20.26,173.22-98.46                              
                                                                               c1.81-9.06,1.87-18.47,3.66-27.54c3.84-19.5,23.97-35.63,43.81-36.77c26.33-1.52,47.45,16.37,52.35,37.12        
                                                                               c2.66,11.26,1.25,22.35-1.19,33.39c-8.28,37.49-25.83,69.66-54.86,95.18c-19.61,17.23-42.72,27.39-67.98,32.87   
                                                                               c-46.91,10.17-91.95,4.92-134.67-17.39C95.14,356.54,81.77,346.36,69.68,334.43z"/>                            
                                                   <path fill="#fff" d="M200.57,263.17c-37.25-0.04-67.44-29.97-67.35-66.81c0.09-36.81,27.5-66.84,67.07-66.75                             
                                                                               c40.92,0.09,66.33,29.88,66.72,67.85C267.38,233.5,236.91,263.22,200.57,263.17z"/>                            
                                               </g>                                                                                                                                         
                                           </svg>                                                                                                                                           
                                       </span>                                  
                                       <span class="logo-text">norlano</span>   
                                   </div>                                       
                                                                                
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="conteudoWrapper">                         
                               <div id="conteudo">                            
            """;
    /**
     * Closing counterpart of HTML_CABECALHO. It closes the conteudo and conteudoWrapper divs, adds
     * the footer with {ANO} for the year, and then closes page, body and html. Its closing tags
     * balance only when it follows HTML_CABECALHO and some content, because it closes divs it does
     * not open.
     */
    private static final String HTML_RODAPE = """
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="rodapeWrapper">                           
                               <div id="rodape">                              
                                   Norlano {ANO} @ Todos os direitos reservados.  
                               </div>                                           
                           </div>                                               
                       </div>                                                   
                   </body>                                                      
               </html>                                                          
            """;

    /**
     * Complete access-denied page with a fixed title and message. Its only placeholders are
     * {CONTEXT_PATH}, in every resource link of the head, and {ANO} in the footer, which is why
     * getMessageHTML403 makes just those two replacements. It has no {HREF} or {DEBUG}, so no
     * return link or stack trace can appear on it.
     */
    private static final String HTML_403 = """
               <!DOCTYPE html>                                                                                                                       
               <html>                                                                                                             
                   <head>                                                                                                         
                       <title>Norlano</title>                                                                                       
                       <meta name="viewport" content="width=1250" />                                                          
                       <meta charset="ISO-8859-1" />                                                                            
                                                                                                                              
                       <!-- CACHE -->                                                                                             
                       <meta http-equiv="Cache-control" content="no-cache, no-store, must-revalidate" />                      
                       <meta http-equiv="Pragma" content="no-cache" />                                                        
                       <meta http-equiv="Expires" content="0" />                                                              
                                                                                                                              
                       <!-- FAVICON LEGACY -->                                                                                    
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.ico" rel="shortcut icon" />    
                                                                                                                              
                       <!-- FAVICON -->                                                                                           
                       <link rel="icon" type="image/svg+xml"               href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.svg" />          
                       <link rel="icon" type="image/png" sizes="512x512" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-512x512.png" />  
                       <link rel="icon" type="image/png" sizes="32x32"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-32x32.png" />    
                       <link rel="icon" type="image/png" sizes="16x16"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-16x16.png" />    
                       <link rel="apple-touch-icon" sizes="180x180"        href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/apple-touch-icon.png" /> 
                       <link rel="manifest" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/site.webmanifest" />                                      
                                                                                                                                                                
                       <!-- THIRD PARTY -->                                                                                                                         
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/helvetica-lt-narrow/helvn.css" rel="stylesheet" />                               
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/font-awesome-6.4.2/font-awesome-6.4.2.all.min.css" rel="stylesheet" />           
                                                                                                                                                                
                       <!-- TEMPLATE -->                                                                                          
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/base/css/template.css"     rel="stylesheet" />     
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/template/template.css" rel="stylesheet" />     
                                                                                                                              
                       <style>                                                                                                    
                           #titulo             { font-size: 2rem; color: #F83E5B; }                                               
                           #msg                { color: #000; }                                                                   
                       </style>                                                                                                   
                   </head>                                                                                                        
                                                                                                                              
                   <body>                                                                                                         
                       <div id="page">                                                                                          
                                                                                                                              
                           <div id="cabecalhoWrapper">                                                                          
                               <div id="cabecalho">                                                                             
                                                                                                                              
                                   <div id="cabecalhoStart">                                                                    
                                       <span class="logo-img">                                                                                                                            
                                           <svg class="logo-norlano" style="width: 2rem; height: 2rem"                                                                                    
                                                viewBox="0 0 400 400" version="1.1" xmlns="http://www.w3.org/2000/svg">                                                               
                                               <title>Norlano</title>                                                                                                                         
                                               <g>                                                                                                                                          
                                                   <path fill="#fff" d="M384.28,241.04c-0.68-29.5-6.7-56.68-23.9-80.29c-21.48-29.49-49.52-49.25-86.05-55.34                              
                                                                               c-26.04-4.34-51.29-1.59-75.17,10.31c-10.9,5.43-22.16,8.44-34.55,7.32c-20.8-1.88-39.35-19-42.37-39.75         
                                                                               c-3.62-24.83,6.19-43.54,29.07-55.41c13.79-7.16,28.69-10.63,43.93-12.58c14.24-1.82,28.53-2.44,42.92-1.16      
                                                                               c31.38,2.79,59.17,14.2,83.16,34.45c36.8,31.07,59.15,70.64,67.25,118.04c4.14,24.24,2.98,48.46-3.31,72.33      
                                                                               C385.12,239.47,384.8,239.94,384.28,241.04z"/>                                                               
                                                   <path fill="#fff" d="M147.65,13.26c-26.91,14.61-47.24,35.14-59.73,62.96c-21,46.8-14.93,105.47,22.8,143.98                             
                                                                               c6.37,6.5,13.84,11.91,20.77,17.87c4.9,4.21,10.24,8.06,14.52,12.83c19.79,22.08,14.17,56.25-11.77,73.1         
                                                                               c-18.18,11.81-39.99,11.12-57.35-2.83c-33.27-26.75-56.55-60.17-64.98-102.6c-6.52-32.83-1.83-64.69,11.4-95.17  
                                                                               c21.7-50,57.48-85.71,108.83-105.12C137.23,16.36,142.48,14.92,147.65,13.26z"/>                               
                                                   <path fill="#fff" d="M69.68,334.43c8.77,3.92,17.21,8.41,26.12,11.56c79.43,28.11,157.6-20.26,173.22-98.46                              
                                                                               c1.81-9.06,1.87-18.47,3.66-27.54c3.84-19.5,23.97-35.63,43.81-36.77c26.33-1.52,47.45,16.37,52.35,37.12        
                                                                               c2.66,11.26,1.25,22.35-1.19,33.39c-8.28,37.49-25.83,69.66-54.86,95.18c-19.61,17.23-42.72,27.39-67.98,32.87   
                                                                               c-46.91,10.17-91.95,4.92-134.67-17.39C95.14,356.54,81.77,346.36,69.68,334.43z"/>                            
                                                   <path fill="#fff" d="M200.57,263.17c-37.25-0.04-67.44-29.97-67.35-66.81c0.09-36.81,27.5-66.84,67.07-66.75                             
                                                                               c40.92,0.09,66.33,29.88,66.72,67.85C267.38,233.5,236.91,263.22,200.57,263.17z"/>                            
                                               </g>                                                                                                                                         
                                           </svg>                                                                                                                                           
                                       </span>                                  
                                       <span class="logo-text">norlano</span>   
                                   </div>                                       
                                                                                
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="conteudoWrapper">                         
                               <div id="conteudo">                            
                               <div id="titulo">Acesso negado</div>                          
                               <div id="msg">                                                
                                   <p>Não é permitido acesso ao recurso solicitado.</p>        
                               </div>                                                          
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="rodapeWrapper">                           
                               <div id="rodape">                              
                                   Norlano {ANO} @ Todos os direitos reservados.  
                               </div>                                           
                           </div>                                               
                       </div>                                                   
                   </body>                                                      
               </html>                                                          
            """;

    /**
     * Complete not-found page built from the same head, header and footer as HTML_403, with a
     * different title and message. It has the same two placeholders, {CONTEXT_PATH} and {ANO}, and
     * no {DEBUG} slot, so getMessageHTML404 never consults Configuracao.
     */
    private static final String HTML_404 = """
               <!DOCTYPE html>                                                                                                                       
               <html>                                                                                                             
                   <head>                                                                                                         
                       <title>Norlano</title>                                                                                       
                       <meta name="viewport" content="width=1250" />                                                          
                       <meta charset="ISO-8859-1" />                                                                            
                                                                                                                              
                       <!-- CACHE -->                                                                                             
                       <meta http-equiv="Cache-control" content="no-cache, no-store, must-revalidate" />                      
                       <meta http-equiv="Pragma" content="no-cache" />                                                        
                       <meta http-equiv="Expires" content="0" />                                                              
                                                                                                                              
                       <!-- FAVICON LEGACY -->                                                                                    
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.ico" rel="shortcut icon" />    
                                                                                                                              
                       <!-- FAVICON -->                                                                                           
                       <link rel="icon" type="image/svg+xml"               href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.svg" />          
                       <link rel="icon" type="image/png" sizes="512x512" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-512x512.png" />  
                       <link rel="icon" type="image/png" sizes="32x32"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-32x32.png" />    
                       <link rel="icon" type="image/png" sizes="16x16"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-16x16.png" />    
                       <link rel="apple-touch-icon" sizes="180x180"        href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/apple-touch-icon.png" /> 
                       <link rel="manifest" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/site.webmanifest" />                                      
                                                                                                                                                                
                       <!-- THIRD PARTY -->                                                                                                                         
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/helvetica-lt-narrow/helvn.css" rel="stylesheet" />                               
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/font-awesome-6.4.2/font-awesome-6.4.2.all.min.css" rel="stylesheet" />           
                                                                                                                                                                
                       <!-- TEMPLATE -->                                                                                          
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/base/css/template.css"     rel="stylesheet" />     
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/template/template.css" rel="stylesheet" />     
                                                                                                                              
                       <style>                                                                                                    
                           #titulo             { font-size: 2rem; color: #F83E5B; }                                               
                           #msg                { color: #000; }                                                                   
                       </style>                                                                                                   
                   </head>                                                                                                        
                                                                                                                              
                   <body>                                                                                                         
                       <div id="page">                                                                                          
                                                                                                                              
                           <div id="cabecalhoWrapper">                                                                          
                               <div id="cabecalho">                                                                             
                                                                                                                              
                                   <div id="cabecalhoStart">                                                                    
                                       <span class="logo-img">                                                                                                                            
                                           <svg class="logo-norlano" style="width: 2rem; height: 2rem"                                                                                    
                                                viewBox="0 0 400 400" version="1.1" xmlns="http://www.w3.org/2000/svg">                                                               
                                               <title>Norlano</title>                                                                                                                         
                                               <g>                                                                                                                                          
                                                   <path fill="#fff" d="M384.28,241.04c-0.68-29.5-6.7-56.68-23.9-80.29c-21.48-29.49-49.52-49.25-86.05-55.34                              
                                                                               c-26.04-4.34-51.29-1.59-75.17,10.31c-10.9,5.43-22.16,8.44-34.55,7.32c-20.8-1.88-39.35-19-42.37-39.75         
                                                                               c-3.62-24.83,6.19-43.54,29.07-55.41c13.79-7.16,28.69-10.63,43.93-12.58c14.24-1.82,28.53-2.44,42.92-1.16      
                                                                               c31.38,2.79,59.17,14.2,83.16,34.45c36.8,31.07,59.15,70.64,67.25,118.04c4.14,24.24,2.98,48.46-3.31,72.33      
                                                                               C385.12,239.47,384.8,239.94,384.28,241.04z"/>                                                               
                                                   <path fill="#fff" d="M147.65,13.26c-26.91,14.61-47.24,35.14-59.73,62.96c-21,46.8-14.93,105.47,22.8,143.98                             
                                                                               c6.37,6.5,13.84,11.91,20.77,17.87c4.9,4.21,10.24,8.06,14.52,12.83c19.79,22.08,14.17,56.25-11.77,73.1         
                                                                               c-18.18,11.81-39.99,11.12-57.35-2.83c-33.27-26.75-56.55-60.17-64.98-102.6c-6.52-32.83-1.83-64.69,11.4-95.17  
                                                                               c21.7-50,57.48-85.71,108.83-105.12C137.23,16.36,142.48,14.92,147.65,13.26z"/>                               
                                                   <path fill="#fff" d="M69.68,334.43c8.77,3.92,17.21,8.41,26.12,11.56c79.43,28.11,157.6-20.26,173.22-98.46                              
                                                                               c1.81-9.06,1.87-18.47,3.66-27.54c3.84-19.5,23.97-35.63,43.81-36.77c26.33-1.52,47.45,16.37,52.35,37.12        
                                                                               c2.66,11.26,1.25,22.35-1.19,33.39c-8.28,37.49-25.83,69.66-54.86,95.18c-19.61,17.23-42.72,27.39-67.98,32.87   
                                                                               c-46.91,10.17-91.95,4.92-134.67-17.39C95.14,356.54,81.77,346.36,69.68,334.43z"/>                            
                                                   <path fill="#fff" d="M200.57,263.17c-37.25-0.04-67.44-29.97-67.35-66.81c0.09-36.81,27.5-66.84,67.07-66.75                             
                                                                               c40.92,0.09,66.33,29.88,66.72,67.85C267.38,233.5,236.91,263.22,200.57,263.17z"/>                            
                                               </g>                                                                                                                                         
                                           </svg>                                                                                                                                           
                                       </span>                                  
                                       <span class="logo-text">norlano</span>   
                                   </div>                                       
                                                                                
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="conteudoWrapper">                         
                               <div id="conteudo">                            
                               <div id="titulo">Página não encontrada</div>                  
                               <div id="msg">                                                
                                   <p>A página solicitada não existe em nossos servidores.</p> 
                               </div>                                                          
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="rodapeWrapper">                           
                               <div id="rodape">                              
                                   Norlano {ANO} @ Todos os direitos reservados.  
                               </div>                                           
                           </div>                                               
                       </div>                                                   
                   </body>                                                      
               </html>                                                          
            """;

    /**
     * Page for an unexpected failure. Besides {CONTEXT_PATH} and {ANO} it has
     * {CODIGO_RASTREAMENTO} for the tracking code shown in bold, {MSG_CONTATO} for a configurable
     * contact line, {HREF} for the home link and {DEBUG}. {DEBUG} sits after the msg div inside
     * conteudo and becomes either the HTML_DEBUG block or nothing. getMessageHTML500 must replace
     * every one of these placeholders, or the literal braces reach the browser.
     */
    private static final String HTML_500 = """
               <!DOCTYPE html>                                                                                                                       
               <html>                                                                                                             
                   <head>                                                                                                         
                       <title>Norlano</title>                                                                                       
                       <meta name="viewport" content="width=1250" />                                                          
                       <meta charset="ISO-8859-1" />                                                                            
                                                                                                                              
                       <!-- CACHE -->                                                                                             
                       <meta http-equiv="Cache-control" content="no-cache, no-store, must-revalidate" />                      
                       <meta http-equiv="Pragma" content="no-cache" />                                                        
                       <meta http-equiv="Expires" content="0" />                                                              
                                                                                                                              
                       <!-- FAVICON LEGACY -->                                                                                    
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.ico" rel="shortcut icon" />    
                                                                                                                              
                       <!-- FAVICON -->                                                                                           
                       <link rel="icon" type="image/svg+xml"               href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.svg" />          
                       <link rel="icon" type="image/png" sizes="512x512" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-512x512.png" />  
                       <link rel="icon" type="image/png" sizes="32x32"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-32x32.png" />    
                       <link rel="icon" type="image/png" sizes="16x16"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-16x16.png" />    
                       <link rel="apple-touch-icon" sizes="180x180"        href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/apple-touch-icon.png" /> 
                       <link rel="manifest" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/site.webmanifest" />                                      
                                                                                                                                                                
                       <!-- THIRD PARTY -->                                                                                                                         
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/helvetica-lt-narrow/helvn.css" rel="stylesheet" />                               
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/font-awesome-6.4.2/font-awesome-6.4.2.all.min.css" rel="stylesheet" />           
                                                                                                                                                                
                       <!-- TEMPLATE -->                                                                                          
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/base/css/template.css"     rel="stylesheet" />     
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/template/template.css" rel="stylesheet" />     
                                                                                                                              
                       <style>                                                                                                    
                           #titulo             { font-size: 2rem; color: #F83E5B; }                                               
                           #msg                { color: #000; }                                                                   
                       </style>                                                                                                   
                   </head>                                                                                                        
                                                                                                                              
                   <body>                                                                                                         
                       <div id="page">                                                                                          
                                                                                                                              
                           <div id="cabecalhoWrapper">                                                                          
                               <div id="cabecalho">                                                                             
                                                                                                                              
                                   <div id="cabecalhoStart">                                                                    
                                       <span class="logo-img">                                                                                                                            
                                           <svg class="logo-norlano" style="width: 2rem; height: 2rem"                                                                                    
                                                viewBox="0 0 400 400" version="1.1" xmlns="http://www.w3.org/2000/svg">                                                               
                                               <title>Norlano</title>                                                                                                                         
                                               <g>                                                                                                                                          
                                                   <path fill="#fff" d="M384.28,241.04c-0.68-29.5-6.7-56.68-23.9-80.29c-21.48-29.49-49.52-49.25-86.05-55.34                              
                                                                               c-26.04-4.34-51.29-1.59-75.17,10.31c-10.9,5.43-22.16,8.44-34.55,7.32c-20.8-1.88-39.35-19-42.37-39.75         
                                                                               c-3.62-24.83,6.19-43.54,29.07-55.41c13.79-7.16,28.69-10.63,43.93-12.58c14.24-1.82,28.53-2.44,42.92-1.16      
                                                                               c31.38,2.79,59.17,14.2,83.16,34.45c36.8,31.07,59.15,70.64,67.25,118.04c4.14,24.24,2.98,48.46-3.31,72.33      
                                                                               C385.12,239.47,384.8,239.94,384.28,241.04z"/>                                                               
                                                   <path fill="#fff" d="M147.65,13.26c-26.91,14.61-47.24,35.14-59.73,62.96c-21,46.8-14.93,105.47,22.8,143.98                             
                                                                               c6.37,6.5,13.84,11.91,20.77,17.87c4.9,4.21,10.24,8.06,14.52,12.83c19.79,22.08,14.17,56.25-11.77,73.1         
                                                                               c-18.18,11.81-39.99,11.12-57.35-2.83c-33.27-26.75-56.55-60.17-64.98-102.6c-6.52-32.83-1.83-64.69,11.4-95.17  
                                                                               c21.7-50,57.48-85.71,108.83-105.12C137.23,16.36,142.48,14.92,147.65,13.26z"/>                               
                                                   <path fill="#fff" d="M69.68,334.43c8.77,3.92,17.21,8.41,26.12,11.56c79.43,28.11,157.6-20.26,173.22-98.46                              
                                                                               c1.81-9.06,1.87-18.47,3.66-27.54c3.84-19.5,23.97-35.63,43.81-36.77c26.33-1.52,47.45,16.37,52.35,37.12        
                                                                               c2.66,11.26,1.25,22.35-1.19,33.39c-8.28,37.49-25.83,69.66-54.86,95.18c-19.61,17.23-42.72,27.39-67.98,32.87   
                                                                               c-46.91,10.17-91.95,4.92-134.67-17.39C95.14,356.54,81.77,346.36,69.68,334.43z"/>                            
                                                   <path fill="#fff" d="M200.57,263.17c-37.25-0.04-67.44-29.97-67.35-66.81c0.09-36.81,27.5-66.84,67.07-66.75                             
                                                                               c40.92,0.09,66.33,29.88,66.72,67.85C267.38,233.5,236.91,263.22,200.57,263.17z"/>                            
                                               </g>                                                                                                                                         
                                           </svg>                                                                                                                                           
                                       </span>                                  
                                       <span class="logo-text">norlano</span>   
                                   </div>                                       
                                                                                
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="conteudoWrapper">                         
                               <div id="conteudo">                            
                               <div id="titulo">Ocorreu um problema</div>                                                               
                               <div id="msg">                                                                                           
                                   <p>Entre em contato com o suporte e informe o código de rastreamento <b>{CODIGO_RASTREAMENTO}</b>.</p> 
                                   <p><b>{MSG_CONTATO}</b></p>                                                                            
                                   <p><a href="{HREF}">Ir para página inicial</a></p>                                                   
                               </div>                                                                                                     
                        {DEBUG}                                                                                                           
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="rodapeWrapper">                           
                               <div id="rodape">                              
                                   Norlano {ANO} @ Todos os direitos reservados.  
                               </div>                                           
                           </div>                                               
                       </div>                                                   
                   </body>                                                      
               </html>                                                          
            """;

    /**
     * Page for an operation refused by a business rule. It shows the supplied reason at
     * {MESSAGEM}, followed by a home link at {HREF} and a {DEBUG} slot, and has no tracking code
     * or contact line. The placeholder name here and the regex in getMessageHTML500Business must
     * match character for character, or the placeholder stays in the page.
     */
    private static final String HTML_500_BUSINESS = """
               <!DOCTYPE html>                                                                                                                       
               <html>                                                                                                             
                   <head>                                                                                                         
                       <title>Norlano</title>                                                                                       
                       <meta name="viewport" content="width=1250" />                                                          
                       <meta charset="ISO-8859-1" />                                                                            
                                                                                                                              
                       <!-- CACHE -->                                                                                             
                       <meta http-equiv="Cache-control" content="no-cache, no-store, must-revalidate" />                      
                       <meta http-equiv="Pragma" content="no-cache" />                                                        
                       <meta http-equiv="Expires" content="0" />                                                              
                                                                                                                              
                       <!-- FAVICON LEGACY -->                                                                                    
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.ico" rel="shortcut icon" />    
                                                                                                                              
                       <!-- FAVICON -->                                                                                           
                       <link rel="icon" type="image/svg+xml"               href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.svg" />          
                       <link rel="icon" type="image/png" sizes="512x512" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-512x512.png" />  
                       <link rel="icon" type="image/png" sizes="32x32"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-32x32.png" />    
                       <link rel="icon" type="image/png" sizes="16x16"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-16x16.png" />    
                       <link rel="apple-touch-icon" sizes="180x180"        href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/apple-touch-icon.png" /> 
                       <link rel="manifest" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/site.webmanifest" />                                      
                                                                                                                                                                
                       <!-- THIRD PARTY -->                                                                                                                         
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/helvetica-lt-narrow/helvn.css" rel="stylesheet" />                               
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/font-awesome-6.4.2/font-awesome-6.4.2.all.min.css" rel="stylesheet" />           
                                                                                                                                                                
                       <!-- TEMPLATE -->                                                                                          
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/base/css/template.css"     rel="stylesheet" />     
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/template/template.css" rel="stylesheet" />     
                                                                                                                              
                       <style>                                                                                                    
                           #titulo             { font-size: 2rem; color: #F83E5B; }                                               
                           #msg                { color: #000; }                                                                   
                       </style>                                                                                                   
                   </head>                                                                                                        
                                                                                                                              
                   <body>                                                                                                         
                       <div id="page">                                                                                          
                                                                                                                              
                           <div id="cabecalhoWrapper">                                                                          
                               <div id="cabecalho">                                                                             
                                                                                                                              
                                   <div id="cabecalhoStart">                                                                    
                                       <span class="logo-img">                                                                                                                            
                                           <svg class="logo-norlano" style="width: 2rem; height: 2rem"                                                                                    
                                                viewBox="0 0 400 400" version="1.1" xmlns="http://www.w3.org/2000/svg">                                                               
                                               <title>Norlano</title>                                                                                                                         
                                               <g>                                                                                                                                          
                                                   <path fill="#fff" d="M384.28,241.04c-0.68-29.5-6.7-56.68-23.9-80.29c-21.48-29.49-49.52-49.25-86.05-55.34                              
                                                                               c-26.04-4.34-51.29-1.59-75.17,10.31c-10.9,5.43-22.16,8.44-34.55,7.32c-20.8-1.88-39.35-19-42.37-39.75         
                                                                               c-3.62-24.83,6.19-43.54,29.07-55.41c13.79-7.16,28.69-10.63,43.93-12.58c14.24-1.82,28.53-2.44,42.92-1.16      
                                                                               c31.38,2.79,59.17,14.2,83.16,34.45c36.8,31.07,59.15,70.64,67.25,118.04c4.14,24.24,2.98,48.46-3.31,72.33      
                                                                               C385.12,239.47,384.8,239.94,384.28,241.04z"/>                                                               
                                                   <path fill="#fff" d="M147.65,13.26c-26.91,14.61-47.24,35.14-59.73,62.96c-21,46.8-14.93,105.47,22.8,143.98                             
                                                                               c6.37,6.5,13.84,11.91,20.77,17.87c4.9,4.21,10.24,8.06,14.52,12.83c19.79,22.08,14.17,56.25-11.77,73.1         
                                                                               c-18.18,11.81-39.99,11.12-57.35-2.83c-33.27-26.75-56.55-60.17-64.98-102.6c-6.52-32.83-1.83-64.69,11.4-95.17  
                                                                               c21.7-50,57.48-85.71,108.83-105.12C137.23,16.36,142.48,14.92,147.65,13.26z"/>                               
                                                   <path fill="#fff" d="M69.68,334.43c8.77,3.92,17.21,8.41,26.12,11.56c79.43,28.11,157.6-20.26,173.22-98.46                              
                                                                               c1.81-9.06,1.87-18.47,3.66-27.54c3.84-19.5,23.97-35.63,43.81-36.77c26.33-1.52,47.45,16.37,52.35,37.12        
                                                                               c2.66,11.26,1.25,22.35-1.19,33.39c-8.28,37.49-25.83,69.66-54.86,95.18c-19.61,17.23-42.72,27.39-67.98,32.87   
                                                                               c-46.91,10.17-91.95,4.92-134.67-17.39C95.14,356.54,81.77,346.36,69.68,334.43z"/>                            
                                                   <path fill="#fff" d="M200.57,263.17c-37.25-0.04-67.44-29.97-67.35-66.81c0.09-36.81,27.5-66.84,67.07-66.75                             
                                                                               c40.92,0.09,66.33,29.88,66.72,67.85C267.38,233.5,236.91,263.22,200.57,263.17z"/>                            
                                               </g>                                                                                                                                         
                                           </svg>                                                                                                                                           
                                       </span>                                  
                                       <span class="logo-text">norlano</span>   
                                   </div>                                       
                                                                                
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="conteudoWrapper">                         
                               <div id="conteudo">                            
                               <div id="titulo">Operação recusada</div>                 
                               <div id="msg">                                           
                                   <p>Motivo: {MESSAGEM}</p>                              
                                   <p><a href="{HREF}">Ir para página inicial</a></p>   
                               </div>                                                     
                        {DEBUG}                                                           
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="rodapeWrapper">                           
                               <div id="rodape">                              
                                   Norlano {ANO} @ Todos os direitos reservados.  
                               </div>                                           
                           </div>                                               
                       </div>                                                   
                   </body>                                                      
               </html>                                                          
            """;

    /**
     * Expired-session page with only a title and a home link at {HREF}. It has no {DEBUG} slot, so
     * getMessageHTML500Expired does not call addDebugMessage, and no stack trace or error text can
     * appear on it.
     */
    private static final String HTML_500_EXPIRED = """
               <!DOCTYPE html>                                                                                                                       
               <html>                                                                                                             
                   <head>                                                                                                         
                       <title>Norlano</title>                                                                                       
                       <meta name="viewport" content="width=1250" />                                                          
                       <meta charset="ISO-8859-1" />                                                                            
                                                                                                                              
                       <!-- CACHE -->                                                                                             
                       <meta http-equiv="Cache-control" content="no-cache, no-store, must-revalidate" />                      
                       <meta http-equiv="Pragma" content="no-cache" />                                                        
                       <meta http-equiv="Expires" content="0" />                                                              
                                                                                                                              
                       <!-- FAVICON LEGACY -->                                                                                    
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.ico" rel="shortcut icon" />    
                                                                                                                              
                       <!-- FAVICON -->                                                                                           
                       <link rel="icon" type="image/svg+xml"               href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon.svg" />          
                       <link rel="icon" type="image/png" sizes="512x512" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-512x512.png" />  
                       <link rel="icon" type="image/png" sizes="32x32"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-32x32.png" />    
                       <link rel="icon" type="image/png" sizes="16x16"   href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/favicon-16x16.png" />    
                       <link rel="apple-touch-icon" sizes="180x180"        href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/apple-touch-icon.png" /> 
                       <link rel="manifest" href="{CONTEXT_PATH}/app/javax.faces.resource/erp/favicon/site.webmanifest" />                                      
                                                                                                                                                                
                       <!-- THIRD PARTY -->                                                                                                                         
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/helvetica-lt-narrow/helvn.css" rel="stylesheet" />                               
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/font-awesome-6.4.2/font-awesome-6.4.2.all.min.css" rel="stylesheet" />           
                                                                                                                                                                
                       <!-- TEMPLATE -->                                                                                          
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/base/css/template.css"     rel="stylesheet" />     
                       <link href="{CONTEXT_PATH}/app/javax.faces.resource/erp/template/template.css" rel="stylesheet" />     
                                                                                                                              
                       <style>                                                                                                    
                           #titulo             { font-size: 2rem; color: #F83E5B; }                                               
                           #msg                { color: #000; }                                                                   
                       </style>                                                                                                   
                   </head>                                                                                                        
                                                                                                                              
                   <body>                                                                                                         
                       <div id="page">                                                                                          
                                                                                                                              
                           <div id="cabecalhoWrapper">                                                                          
                               <div id="cabecalho">                                                                             
                                                                                                                              
                                   <div id="cabecalhoStart">                                                                    
                                       <span class="logo-img">                                                                                                                            
                                           <svg class="logo-norlano" style="width: 2rem; height: 2rem"                                                                                    
                                                viewBox="0 0 400 400" version="1.1" xmlns="http://www.w3.org/2000/svg">                                                               
                                               <title>Norlano</title>                                                                                                                         
                                               <g>                                                                                                                                          
                                                   <path fill="#fff" d="M384.28,241.04c-0.68-29.5-6.7-56.68-23.9-80.29c-21.48-29.49-49.52-49.25-86.05-55.34                              
                                                                               c-26.04-4.34-51.29-1.59-75.17,10.31c-10.9,5.43-22.16,8.44-34.55,7.32c-20.8-1.88-39.35-19-42.37-39.75         
                                                                               c-3.62-24.83,6.19-43.54,29.07-55.41c13.79-7.16,28.69-10.63,43.93-12.58c14.24-1.82,28.53-2.44,42.92-1.16      
                                                                               c31.38,2.79,59.17,14.2,83.16,34.45c36.8,31.07,59.15,70.64,67.25,118.04c4.14,24.24,2.98,48.46-3.31,72.33      
                                                                               C385.12,239.47,384.8,239.94,384.28,241.04z"/>                                                               
                                                   <path fill="#fff" d="M147.65,13.26c-26.91,14.61-47.24,35.14-59.73,62.96c-21,46.8-14.93,105.47,22.8,143.98                             
                                                                               c6.37,6.5,13.84,11.91,20.77,17.87c4.9,4.21,10.24,8.06,14.52,12.83c19.79,22.08,14.17,56.25-11.77,73.1         
                                                                               c-18.18,11.81-39.99,11.12-57.35-2.83c-33.27-26.75-56.55-60.17-64.98-102.6c-6.52-32.83-1.83-64.69,11.4-95.17  
                                                                               c21.7-50,57.48-85.71,108.83-105.12C137.23,16.36,142.48,14.92,147.65,13.26z"/>                               
                                                   <path fill="#fff" d="M69.68,334.43c8.77,3.92,17.21,8.41,26.12,11.56c79.43,28.11,157.6-20.26,173.22-98.46                              
                                                                               c1.81-9.06,1.87-18.47,3.66-27.54c3.84-19.5,23.97-35.63,43.81-36.77c26.33-1.52,47.45,16.37,52.35,37.12        
                                                                               c2.66,11.26,1.25,22.35-1.19,33.39c-8.28,37.49-25.83,69.66-54.86,95.18c-19.61,17.23-42.72,27.39-67.98,32.87   
                                                                               c-46.91,10.17-91.95,4.92-134.67-17.39C95.14,356.54,81.77,346.36,69.68,334.43z"/>                            
                                                   <path fill="#fff" d="M200.57,263.17c-37.25-0.04-67.44-29.97-67.35-66.81c0.09-36.81,27.5-66.84,67.07-66.75                             
                                                                               c40.92,0.09,66.33,29.88,66.72,67.85C267.38,233.5,236.91,263.22,200.57,263.17z"/>                            
                                               </g>                                                                                                                                         
                                           </svg>                                                                                                                                           
                                       </span>                                  
                                       <span class="logo-text">norlano</span>   
                                   </div>                                       
                                                                                
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="conteudoWrapper">                         
                               <div id="conteudo">                            
                               <div id="titulo">Página expirada</div>                   
                               <div id="msg">                                           
                                   <p><a href="{HREF}">Ir para página inicial</a></p>   
                               </div>                                                     
                               </div>                                           
                           </div>                                               
                                                                                
                           <div id="rodapeWrapper">                           
                               <div id="rodape">                              
                                   Norlano {ANO} @ Todos os direitos reservados.  
                               </div>                                           
                           </div>                                               
                       </div>                                                   
                   </body>                                                      
               </html>                                                          
            """;

    /**
     * Entry point for a not-found response. The caller decides isRest, and this method only routes
     * on it. The request is passed through because both builders read it: the REST path uses its
     * lookup path to choose XML or JSON, and the HTML path uses its context path for resource
     * links.
     */
    public static String getMessage404(HttpServletRequest request, boolean isRest) {

        // The request's Accept header is never read, so a true flag alone selects the serialized
        // DTO. Inside dtoToString the path extension then chooses between XML and JSON.
        if (isRest) {
            return getMessageREST404(request);
        }

        // Any false flag yields the HTML page, which needs nothing from the caller beyond the
        // request.
        return getMessageHTML404(request);
    }

    /**
     * Same routing as getMessage404, for access-denied responses. Neither branch takes a message,
     * so the text is always the fixed sentence set by getMessageREST403 or written into HTML_403.
     */
    public static String getMessage403(HttpServletRequest request, boolean isRest) {
        if (isRest) {
            return getMessageREST403(request);
        }

        return getMessageHTML403(request);
    }

    /**
     * Routes a refusal raised by a business rule. mensagemErro reaches the client in both
     * branches: as the DTO's error description for REST, and HTML-escaped in the page. stackTrace
     * is accepted by both builders, but only the HTML one passes it on, to addDebugMessage, which
     * shows it outside production.
     */
    public static String getMessage500Business(HttpServletRequest request, boolean isRest, String mensagemErro, String stackTrace) {
        if (isRest) {
            // The REST builder receives the trace but puts only mensagemErro into the DTO, so REST
            // clients never see a stack trace from this path.
            return getMessageREST500Business(request, mensagemErro, stackTrace);
        }

        // All escaping of the message and the trace happens inside getMessageHTML500Business and
        // addDebugMessage, so callers pass the raw strings.
        return getMessageHTML500Business(request, mensagemErro, stackTrace);
    }

    /**
     * Routes an expired-session response. mensagemErro and stackTrace are not passed to either
     * branch, so the output depends only on the request and, for HTML, the current year.
     */
    public static String getMessage500Expired(HttpServletRequest request, boolean isRest, String mensagemErro, String stackTrace) {
        if (isRest) {
            return getMessageREST500Expired(request);
        }

        return getMessageHTML500Expired(request);
    }

    /**
     * Routes an unexpected failure. rastreamento is a tracking code supplied by the caller; it
     * appears in both the REST description and the HTML page, where the user is asked to quote it
     * to support. stackTrace reaches only the HTML branch.
     */
    public static String getMessage500(HttpServletRequest request, boolean isRest, String mensagemErro, String stackTrace, String rastreamento) {
        if (isRest) {
            // The REST branch folds the tracking code and the message into a single description
            // string and drops the trace.
            return getMessageREST500(request, mensagemErro, stackTrace, rastreamento);
        }

        // The HTML branch reads Configuracao twice per call: once for the contact line and once
        // inside addDebugMessage for the production check.
        return getMessageHTML500(request, mensagemErro, stackTrace, rastreamento);
    }

    /**
     * Serializes an error DTO to text. It chooses XML or JSON from the extension of the last
     * segment of the request's lookup path. Both marshaller beans are fetched by name from
     * SpringContext on every call and cast to XStreamMarshaller. The lookups and casts sit before
     * the try, so only failures while marshalling or decoding are turned into the fallback
     * sentence; anything thrown earlier propagates to the caller.
     */
    private static String dtoToString(HttpServletRequest request, BaseRetornoDTO dto) {
        // Every path that returns assigns this variable, either in the try or in the catch, so the
        // initial null is never the result.
        String mensagem = null;
        XStreamMarshaller xmlMarshaller = (XStreamMarshaller) SpringContext.get("xmlMarshaller");
        // Both beans are fetched even though only one is used. The cast requires each to be an
        // XStreamMarshaller; a bean of another type throws ClassCastException here, outside the
        // try.
        XStreamMarshaller jsonMarshaller = (XStreamMarshaller) SpringContext.get("jsonMarshaller");

        // The lookup path is the path within the application's servlet mapping, so the context
        // path and mapping prefix do not affect which segment is read.
        UrlPathHelper urlPathHelper = new UrlPathHelper();
        String requestUri = urlPathHelper.getLookupPathForRequest(request);
        String filename = WebUtils.extractFullFilenameFromUrlPath(requestUri);
        // Returns the text after the last dot, or null when there is none. lista.json gives json,
        // lista.v2.JSON gives JSON, and lista or an empty name gives null.
        String extension = StringUtils.getFilenameExtension(filename);
        // XML is the default for every extension other than exactly json. That includes a null
        // extension and upper-case JSON, because equals is case-sensitive. Calling equals on the
        // literal means a null extension compares false instead of throwing.
        XStreamMarshaller marshaller = xmlMarshaller;
        // Only this exact lower-case match switches to the JSON marshaller; the request's content
        // type and Accept header play no part.
        if ("json".equals(extension)) {
            marshaller = jsonMarshaller;
        }

        try {
            // 2048 is only the initial capacity. ByteArrayOutputStream grows as needed, so a long
            // description is not cut off.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            // StreamResult wraps the in-memory stream, so the marshaller writes bytes there and
            // nothing is sent to the client yet. The caller decides what to do with the returned
            // text.
            marshaller.marshal(dto, new StreamResult(bos));
            // The bytes are decoded as UTF-8. toString with a charset name declares
            // UnsupportedEncodingException, which the surrounding catch also covers.
            mensagem = bos.toString("utf-8");
        } catch (Exception e) {
            // On failure the client receives this plain Portuguese sentence with the exception
            // message appended instead of XML or JSON, so a REST caller cannot assume the body
            // parses. If e.getMessage() is null, concatenation renders it as the text null.
            mensagem = "Falha ao gerar XML/JSON de retorno: " + e.getMessage();
            // The full exception goes to the log with its stack trace, since only its message
            // reaches the response.
            log.error("Falha ao gerar retorno REST", e);
        }

        return mensagem;
    }

    /**
     * Builds a DTO whose only field set here is a fixed not-found description; every other field
     * is left as constructed.
     */
    public static String getMessageREST404(HttpServletRequest request) {
        BaseRetornoDTO dto = new BaseRetornoDTO();
        dto.setDescricaoErro("A operação solicitada não existe em nossos servidores.");

        return dtoToString(request, dto);
    }

    /**
     * Same pattern as getMessageREST404 with the fixed access-denied text. The request is used
     * only by dtoToString to pick XML or JSON.
     */
    public static String getMessageREST403(HttpServletRequest request) {
        BaseRetornoDTO dto = new BaseRetornoDTO();
        dto.setDescricaoErro("Não é permitido acesso ao recurso solicitado.");

        return dtoToString(request, dto);
    }

    /**
     * The caller's message becomes the error description unchanged, with no HTML escaping, unlike
     * the HTML branch; it goes straight into the DTO for the marshaller. stackTrace is accepted
     * but not read.
     */
    public static String getMessageREST500Business(HttpServletRequest request, String mensagemErro, String stackTrace) {
        BaseRetornoDTO dto = new BaseRetornoDTO();
        dto.setDescricaoErro(mensagemErro);

        return dtoToString(request, dto);
    }

    /**
     * Fixed expired-session description. Nothing from the request but the extension of its path
     * affects the result.
     */
    public static String getMessageREST500Expired(HttpServletRequest request) {
        BaseRetornoDTO dto = new BaseRetornoDTO();
        dto.setDescricaoErro("A sessão expirou");

        return dtoToString(request, dto);
    }

    /**
     * Combines the tracking code and the summary into one description, and leaves stackTrace out
     * of the REST body.
     */
    public static String getMessageREST500(HttpServletRequest request, String mensagemErro, String stackTrace, String rastreamento) {
        BaseRetornoDTO dto = new BaseRetornoDTO();
        // Example: rastreamento A1B2 and mensagemErro Timeout give Ocorreu um problema.
        // Rastreamento: A1B2. Resumo: Timeout. A null argument appears as the word null, because
        // string concatenation converts it.
        dto.setDescricaoErro("Ocorreu um problema. Rastreamento: " + rastreamento + ". Resumo: " + mensagemErro);

        return dtoToString(request, dto);
    }

    /**
     * Substitutes the two placeholders HTML_404 contains. String is immutable, so each replaceAll
     * returns a new string and the constant stays unchanged between requests.
     */
    public static String getMessageHTML404(HttpServletRequest request) {
        String mensagem = HTML_404;

        // replaceAll is needed because {CONTEXT_PATH} occurs in every resource link, and the
        // braces are escaped because an unescaped { starts a regex quantifier. The context path is
        // empty for an application at the server root, giving links like
        // /app/javax.faces.resource/...; for one deployed at /loja the links start with
        // /loja/app/.
        mensagem = mensagem.replaceAll("\\{CONTEXT_PATH\\}", request.getContextPath());
        // The year comes from Calendar in the server's default time zone at the moment of the
        // call. Prepending an empty string turns the int into text, and since it holds only digits
        // it needs no escaping as a replacement.
        mensagem = mensagem.replaceAll("\\{ANO\\}", "" + Calendar.getInstance().get(Calendar.YEAR));
        return mensagem;
    }

    /**
     * Same steps as getMessageHTML404, applied to HTML_403. The two templates have the same
     * placeholders, so a new placeholder added to either needs its own replacement line in its
     * builder.
     */
    public static String getMessageHTML403(HttpServletRequest request) {
        String mensagem = HTML_403;

        mensagem = mensagem.replaceAll("\\{CONTEXT_PATH\\}", request.getContextPath());
        // The year in the footer is computed per call, so a long-running server shows the new year
        // without any reload.
        mensagem = mensagem.replaceAll("\\{ANO\\}", "" + Calendar.getInstance().get(Calendar.YEAR));
        return mensagem;
    }

    /**
     * Fills HTML_500_BUSINESS in a fixed order: context path, year, the refusal reason, the home
     * link, then the debug block. Every step rescans the whole current string. addDebugMessage
     * runs last, on a page whose other placeholders are already filled.
     */
    public static String getMessageHTML500Business(HttpServletRequest request, String mensagemErro, String stackTrace) {
        String mensagem = HTML_500_BUSINESS;

        // Same context-path and year substitutions as every other template; the resource links
        // must resolve for the page to get its styles and icons.
        mensagem = mensagem.replaceAll("\\{CONTEXT_PATH\\}", request.getContextPath());
        mensagem = mensagem.replaceAll("\\{ANO\\}", "" + Calendar.getInstance().get(Calendar.YEAR));
        // Two layers of escaping, in this order. htmlEscape turns characters such as <, > and &
        // into entities so the reason displays as text. quoteReplacement then protects $ and \,
        // which replaceAll would otherwise read as group references. Example: Saldo < $10 becomes
        // Saldo &lt; $10, and quoteReplacement keeps $10 literal; without it $1 would be taken as
        // group 1 and throw, since the pattern has no groups.
        mensagem = mensagem.replaceAll("\\{MESSAGEM\\}", Matcher.quoteReplacement(HtmlUtils.htmlEscape(mensagemErro)));
        // The home link is whatever getUrlRetorno returns, which is / for every request.
        mensagem = mensagem.replaceAll("\\{HREF\\}", getUrlRetorno(request));
        // Must come after the other replacements. It fills or removes {DEBUG} depending on
        // Configuracao, and stackTrace is passed on untouched, because addDebugMessage does its
        // own escaping.
        mensagem = addDebugMessage(mensagem, stackTrace);

        return mensagem;
    }

    /**
     * Fills the only three placeholders HTML_500_EXPIRED has. There is no {DEBUG} in this
     * template, so no stack trace step follows.
     */
    public static String getMessageHTML500Expired(HttpServletRequest request) {
        String mensagem = HTML_500_EXPIRED;

        mensagem = mensagem.replaceAll("\\{CONTEXT_PATH\\}", request.getContextPath());
        mensagem = mensagem.replaceAll("\\{ANO\\}", "" + Calendar.getInstance().get(Calendar.YEAR));
        // Same root-path home link as the other 500 pages.
        mensagem = mensagem.replaceAll("\\{HREF\\}", getUrlRetorno(request));
        return mensagem;
    }

    /**
     * Reads the contact line stored under app.paginaErro.mensagemContato from Configuracao on each
     * call. It then fills HTML_500's text placeholders in order and leaves {DEBUG} to
     * addDebugMessage.
     */
    public static String getMessageHTML500(HttpServletRequest request, String mensagemErro, String stackTrace, String rastreamento) {
        String msgContato = SpringContext.get(Configuracao.class).get("app.paginaErro.mensagemContato");
        // A missing setting becomes an empty string. replaceAll throws NullPointerException when a
        // match is found and the replacement is null, so the value must not stay null; the empty
        // value just removes {MSG_CONTATO} and leaves an empty bold paragraph.
        if (msgContato == null) {
            msgContato = "";
        }
        String mensagem = HTML_500;

        // Context path and year first, exactly as in the other builders, since the head and footer
        // are identical across templates.
        mensagem = mensagem.replaceAll("\\{CONTEXT_PATH\\}", request.getContextPath());
        mensagem = mensagem.replaceAll("\\{ANO\\}", "" + Calendar.getInstance().get(Calendar.YEAR));
        // Puts the caller's tracking code inside the bold tag of the support sentence.
        // getMessageREST500 puts the same code in its description, so both forms of the response
        // quote it.
        mensagem = mensagem.replaceAll("\\{CODIGO_RASTREAMENTO\\}", rastreamento);
        // The configured text goes in without HTML escaping, so markup in the setting renders as
        // markup inside the bold paragraph.
        mensagem = mensagem.replaceAll("\\{MSG_CONTATO\\}", msgContato);
        // Same fixed root-path link as the business and expired pages.
        mensagem = mensagem.replaceAll("\\{HREF\\}", getUrlRetorno(request));
        // Last step: it replaces the single {DEBUG} placeholder on a page where every other
        // placeholder is already filled.
        mensagem = addDebugMessage(mensagem, stackTrace);

        return mensagem;
    }

    /**
     * Obtém a URL de retorno
     */
    private static String getUrlRetorno(HttpServletRequest request) {
        // Ignores the request and returns the root path, so the home links on the 500 pages point
        // at the server root rather than at the context path. With a context path of /loja the
        // link is / and not /loja/. The value contains no $ or \, so replaceAll inserts it
        // literally.
        return "/";
    }

    /**
     * Fills or clears the {DEBUG} placeholder of a 500 page. Outside production the stack trace is
     * HTML-escaped, its first line made bold and its line breaks turned into tags, and the result
     * is placed into HTML_DEBUG's {EXCEPTION} slot. In production the placeholder is removed, so
     * neither the trace nor the braces reach the browser. Configuracao is fetched from
     * SpringContext on every call.
     */
    private static String addDebugMessage(String mensagem, String stackTrace) {
        Configuracao config = SpringContext.get(Configuracao.class);
        // isProducao alone decides. Any environment that does not report production shows the
        // trace to whoever receives the page.
        if (config.isProducao() == false) {
            // Escaping comes before the tags are added, so angle brackets in the trace, such as
            // the <init> of constructor frames, display as text while the <b> and </b> added here
            // stay real markup. replaceFirst targets only the first newline, closing the bold
            // after the exception line. Example: NullPointerException: x, a newline, then a frame
            // line at a.B.c(B.java:10) and a newline becomes <b>NullPointerException: x</b>
            // followed by the newline and the frame line.
            stackTrace = "<b>" + HtmlUtils.htmlEscape(stackTrace).replaceFirst("\n", Matcher.quoteReplacement("</b>\n"));
            // Turns every remaining newline, including the one kept after </b>, into a line break
            // tag. Continuing the example, the result is <b>NullPointerException: x</b><br />
            // followed by the frame line and another <br />. Tabs are left in place, and HTML
            // collapses them into spaces.
            stackTrace = stackTrace.replaceAll("\n", Matcher.quoteReplacement("<br />"));
            String debug = HTML_DEBUG;
            // quoteReplacement keeps the $ in inner-class and lambda frame names such as Foo$Bar
            // from being read as a group reference. replaceFirst is enough because HTML_DEBUG has
            // one {EXCEPTION}.
            debug = debug.replaceFirst("\\{EXCEPTION\\}", Matcher.quoteReplacement(stackTrace));

            // quoteReplacement is needed again because the filled block still carries the trace
            // with its $ characters. The templates that have {DEBUG} have it once, so replaceFirst
            // covers them.
            mensagem = mensagem.replaceFirst("\\{DEBUG\\}", Matcher.quoteReplacement(debug));
        } else {
            // In production the placeholder is replaced with nothing, leaving only the indentation
            // of its line in the markup.
            mensagem = mensagem.replaceFirst("\\{DEBUG\\}", "");
        }

        return mensagem;
    }

}

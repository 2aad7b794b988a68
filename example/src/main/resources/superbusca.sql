-- Clientes da superbusca do exemplo (indexados pelo Hibernate Search na subida)
create table Cliente (
	id int identity primary key,
	nome varchar(100) not null,
	cidade varchar(100)
);
insert into Cliente (nome, cidade) values ('Maria Conceição Silva', 'São Paulo');
insert into Cliente (nome, cidade) values ('Maria Souza', 'Campinas');
insert into Cliente (nome, cidade) values ('João da Silva', 'Recife');
insert into Cliente (nome, cidade) values ('Ana Paula Silva', 'Fortaleza');
insert into Cliente (nome, cidade) values ('Raphael Gonçalves', 'Porto Alegre');
insert into Cliente (nome, cidade) values ('Felipe Assis', 'Salvador');
insert into Cliente (nome, cidade) values ('Thiago Ferreira', 'Belo Horizonte');
